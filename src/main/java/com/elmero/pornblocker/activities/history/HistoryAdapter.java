/*
 * Shows the blocked visits handed over by setItems, one row per visit, with the host and the visit
 * time formatted by Utils.UnixTimeToDate. Rows follow the list's own order.
 */
package com.elmero.pornblocker.activities.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.utils.Utils;

import java.util.ArrayList;

/**
 * Rows of the history screen: each blocked visit's host and time, in the stored order.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    private ArrayList<History> items = new ArrayList<>();

    public void setItems(ArrayList<History> items) {
        // Keeps the caller's list itself rather than a copy and redraws every row. Later edits to
        // that list appear only after another notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        History history = items.get(position);
        holder.domainName.setText(history.Host);
        // UnixTime is in seconds and is shown as dd.MM.yyyy HH:mm in the device's default locale.
        holder.domainTime.setText(Utils.UnixTimeToDate(history.UnixTime));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView domainName;
        TextView domainTime;

        HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once per holder, so binding a row only sets text.
            domainName = itemView.findViewById(R.id.domain_name);
            domainTime = itemView.findViewById(R.id.domain_time);
        }
    }
}
