/*
 * Binds App entries to rows of app name, icon and a pair of block and unblock buttons, and filters
 * them by name for the search box. Two lists are kept besides ListAdapter's own: mList, the full
 * set given through submitDefaultList, and filteredList, the last set shown. A filter pass builds
 * a subset from mList into filteredList and then submits it, so filtering always starts from the
 * full set rather than narrowing the previous result. Button taps flip the visible button at once
 * and pass the package name to AppsHelper, which updates the shared App objects and persists the
 * blocked list.
 */
package com.elmero.pornblocker.activities.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;

import java.util.ArrayList;
import java.util.List;

public  class AppsAdapter extends ListAdapter<App, AppsAdapter.AppItemViewHolder> implements Filterable {
    String Tag = "PureWeb_AppsAdapter";
    Context context;
    /**
     * Set by submitDefaultList, submitList and the filter; publishResults shows whatever this
     * holds.
     */
    List<App> filteredList;
    /**
     * Only submitDefaultList sets this, so the filter needs that call to have happened first.
     */
    List<App> mList;

    protected AppsAdapter(Context ctx) {
        super(App.DIFF_CALLBACK);
        this.context = ctx;

    }

    @Override
    public AppItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new AppItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppItemViewHolder holder, int position) {
        // The listeners capture this App, so a tap acts on the package the row was bound to.
        final App app = getItem(position);

        holder.bindTo(app);


        // Block hides itself and shows unblock straight away, without waiting for a rebind; the
        // App's flag is updated by AppsHelper.
        holder.block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.block.setVisibility(View.GONE);
                holder.unblock.setVisibility(View.VISIBLE);
                AppsHelper.BlockApp(app.getApp(), context);
            }
        });
        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.unblock.setVisibility(View.GONE);
                holder.block.setVisibility(View.VISIBLE);
                AppsHelper.UnblockApp(app.getApp(), context);
            }
        });


        try {
            PackageManager packageManager = this.context.getPackageManager();
            // Relies on bindTo above having set the holder's package name; icons are looked up
            // from the package manager on each bind, and a package that can no longer be found
            // just keeps the previous image.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(holder.getPackageName(), PackageManager.GET_META_DATA);
            Drawable icon = packageManager.getApplicationIcon(applicationInfo);
            holder.getImage().setImageDrawable(icon);
        } catch (Exception failed) {
            Log.i(Tag, failed.toString());
        }


    }

    /**
     * Stores the full list for filtering; ListAdapter itself is not updated here.
     */
    public void submitDefaultList(List<App> list) {
        this.mList = list;
        this.filteredList = list;
    }

    @Override
    public void submitList(List<App> list) {
        super.submitList(list);
        // Keeps filteredList in step with what is shown.
        filteredList = list;
    }

    @Override
    public Filter getFilter() {
        // A new Filter per call; performFiltering runs on a worker thread and publishResults on
        // the UI thread, with filteredList carrying the result between them.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // An empty query resets to the full list, e.g. after the search box is cleared.
                if (charString.isEmpty()) {
                    filteredList = mList;
                } else {
                    List<App> filteredList = new ArrayList<>();
                    // Case-insensitive substring match on the label: query "Map" matches "Google
                    // Maps" because "google maps" contains "map".
                    for (App app : mList) {

                        // Apps with an empty label never match a non-empty query.
                        if (app.getAppName().isEmpty()) {
                            continue;
                        }

                        if (app.getAppName().toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(app);
                        }
                    }

                    // The local list shadows the field, so the field is assigned explicitly.
                    AppsAdapter.this.filteredList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filterResults;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Submitting makes ListAdapter diff against the shown list by package name.
                submitList(filteredList);
            }
        };
    }


    static class AppItemViewHolder extends RecyclerView.ViewHolder {

        TextView appName;
        ImageView image;
        ImageButton block;
        ImageButton unblock;
        String pn;

        public AppItemViewHolder(View view) {
            super(view);
            appName = (TextView) view.findViewById(R.id.app_title);
            image = (ImageView) view.findViewById(R.id.app_image);
            block = (ImageButton) view.findViewById(R.id.blocking_button_unblocked);
            unblock = (ImageButton) view.findViewById(R.id.blocking_button_blocked);

        }


        public void bindTo(App app) {
            this.pn = app.getApp();
            // Labels over 28 characters are cut to 28 plus "...", so a 30-character name shows as
            // 31 characters.
            String title = app.getAppName().length() > 28 ? app.getAppName().substring(0, 28) + "..." : app.getAppName();
            appName.setText(title);

            // Exactly one of the two buttons is visible: unblock for a blocked app, block
            // otherwise.
            if (app.isBlocked()) {
                unblock.setVisibility(View.VISIBLE);
                block.setVisibility(View.GONE);
            } else {
                unblock.setVisibility(View.GONE);
                block.setVisibility(View.VISIBLE);
            }


        }

        public String getPackageName() {
            return this.pn;
        }

        public ImageView getImage() {
            return this.image;
        }
    }
}
