/*
 * Shows the blocked list in a RecyclerView through a DomainsAdapter in "bad" mode, with a button
 * that opens AddDomain for that list. AddDomain and the adapter both work on the static
 * Storage.BadDomains list. The fragment shows their changes by resubmitting that list in
 * loadDomains, which runs once the view exists and again on every resume. When the list is empty,
 * a placeholder layout is shown.
 */
package com.elmero.pornblocker.activities.domains;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;

public class BlackListFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private DomainsAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private LinearLayout noDomains;

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // The views can only be found after onCreateView has inflated fragment_black_list, so this
        // setup lives here and not in onCreate.
        mRecyclerView = getView().findViewById(R.id.black_list);

        noDomains = getView().findViewById(R.id.black_list_no_domains);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // "bad" makes AddDomain append to and save Storage.BadDomains.
                bundle.putString("type", "bad");

                Intent i = new Intent(view.getContext(), AddDomain.class);
                i.putExtras(bundle);
                BlackListFragment.this.startActivity(i);
            }
        });

        Storage.LoadOptions(this.getContext());

        // The same type string makes the adapter's delete save through setBadDomains.
        mAdapter = new DomainsAdapter("bad", this.getContext());
        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Hands the adapter the shared list itself, and the adapter keeps that reference for
        // deletions.
        mAdapter.submitList(Storage.BadDomains);

        loadDomains();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_black_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when returning from AddDomain, so an entry added there is picked up.
        loadDomains();
    }

    /**
     * The placeholder is hidden first, so it ends up visible only while the list has no entries.
     */
    public void loadDomains() {
        noDomains.setVisibility(View.GONE);

        mAdapter.submitList(Storage.BadDomains);

        if (Storage.BadDomains.size() == 0) {
            noDomains.setVisibility(View.VISIBLE);
        }
    }
}
