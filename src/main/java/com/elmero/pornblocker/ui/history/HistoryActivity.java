package com.elmero.pornblocker.ui.history;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.r_2;

import com.elmero.pornblocker.R;

import e.h_2;

import historylist.BlockEvent;
import historylist.HistoryAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import storage.AppSettings;

public class HistoryActivity extends h_2
{
	public LinearLayoutManager   layoutManager;
	public RecyclerView          historyList;
	public HistoryAdapter        historyAdapter;
	public LinearLayout          noDomainsLayout;

	public HistoryActivity()
	{
		new ArrayList<>();
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		s().a(true);
		s().b(true);
		setTitle(R.string.history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		historyList = findViewById(R.id.history_list);
		noDomainsLayout = findViewById(R.id.history_no_domains);
		historyAdapter = new HistoryAdapter();
		layoutManager = new LinearLayoutManager(LinearLayoutManager.VERTICAL);
		historyList.setAdapter(historyAdapter);
		historyList.g(new r_2(HistoryActivity.this));
		historyList.setLayoutManager(layoutManager);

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
		menu.clear();

		MenuItem deleteAll;
		HistoryActivity activity = this;
		deleteAll = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.delete_all);
		deleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				new ArrayList<>();
				// Overwrite the stored history with an empty object
				AppSettings.getInstance(activity).writeFile("{}", "History.data");
				loadHistory();

				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	public final void loadHistory()
	{
		AppSettings settings = AppSettings.getInstance(this);
		String historyStr = settings.readFile("History.data");
		ArrayList<BlockEvent> blockHistory;
		if (historyStr.equals("")) {
			blockHistory = new ArrayList<>();
		} else {
			try {
				JSONObject history = new JSONObject(historyStr);
				if (history.has("history")) {
					blockHistory = settings.parseHistory(history.getJSONArray("history"));
				} else {
					blockHistory = new ArrayList<>();
				}
			} catch (JSONException e) {
				Log.i("PureWeb_Storage", e.toString());
				blockHistory = new ArrayList<>();
			}
		}

		if (blockHistory.size() > 0) {
			noDomainsLayout.setVisibility(View.GONE);
			historyAdapter.setItems(blockHistory);
		} else {
			noDomainsLayout.setVisibility(View.VISIBLE);
			historyList.setAdapter(null);
		}
	}
}
