/*
 * Lists the stored block history in a vertical list with dividers, or shows a placeholder when
 * there is none, and offers a menu action that wipes the history. loadHistory is the only refresh
 * path. onCreate calls it after wiring the list, and the delete action calls it again after
 * Storage clears the data.
 */
package com.elmero.pornblocker.activities.history;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity
{
	public LinearLayoutManager   layoutManager;
	public RecyclerView          historyList;
	public HistoryAdapter        historyAdapter;
	public LinearLayout          noDomainsLayout;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.history);
		setContentView(R.layout.activity_history);

		historyList = findViewById(R.id.history_list);
		noDomainsLayout = findViewById(R.id.history_no_domains);
		historyAdapter = new HistoryAdapter();
		layoutManager = new LinearLayoutManager(this);
		historyList.setAdapter(historyAdapter);
		historyList.addItemDecoration(new DividerItemDecoration(HistoryActivity.this, DividerItemDecoration.VERTICAL));
		historyList.setLayoutManager(layoutManager);

		// The views and adapter must be assigned before this call, because loadHistory uses
		// noDomainsLayout, historyAdapter and historyList.
		loadHistory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clearing first keeps repeated calls from adding a second delete item.
		menu.clear();

		MenuItem deleteAll;
		HistoryActivity activity = this;
		// 1000 is this item's id. The click listener below handles it, not onOptionsItemSelected.
		deleteAll = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.delete_all);
		deleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				// Overwrite the stored history with an empty object
				Storage.deleteHistory(activity);
				// Reloading after the wipe shows the placeholder when storage now returns no
				// entries.
				loadHistory();

				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	public final void loadHistory()
	{
		ArrayList<History> blockHistory = Storage.getHistory(this);

		// A non-empty history hides the placeholder and hands the list to the adapter.
		if (blockHistory.size() > 0) {
			noDomainsLayout.setVisibility(View.GONE);
			historyAdapter.setItems(blockHistory);
		} else {
			noDomainsLayout.setVisibility(View.VISIBLE);
			// Detaching the adapter removes the rows from the screen.
			historyList.setAdapter(null);
		}
	}
}
