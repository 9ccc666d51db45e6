/*
 * Shows the installed apps so the user can block them. The list loads only when the accessibility
 * service is enabled. Otherwise the accessibility container stays visible, with buttons to open
 * settings or go back to the main screen. When loading, the static AppBlockRegistry is reset from
 * the stored blocked apps, then AppsLoadTask runs on a new thread while the loading view is shown.
 * The menu adds a search field, an entry to the category rules screen, and a one-time apps prompt.
 */
package com.elmero.pornblocker.ui.apps;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.ui.MainActivity;

import accessibility.AccessibilityHelper;

import appslist.AppsAdapter;
import appslist.AppsPromptTask;

import storage.AppStorage;

public class AppsActivity extends AppCompatActivity {

    //Logging
    public String logTag = "PureWeb_AppsActivity";

    //Main Activity elements
    public RecyclerView appsList;
    public LinearLayout loadingView;
    public AppsAdapter appsAdapter;
    /**
     * Stays null until onCreateOptionsMenu builds the menu.
     */
    public SearchView searchView = null;
    public MaterialButton okAccessibilityButton;
    public MaterialButton cancelAccessibilityButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Up navigation is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.app_blocker);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        //Activity elements
        appsList = findViewById(R.id.apps_list);
        loadingView = findViewById(R.id.loading);
        LinearLayout enableAccessibilityContainer = findViewById(R.id.accessibility_container);
        okAccessibilityButton = findViewById(R.id.ok_accessibility_button);
        cancelAccessibilityButton = findViewById(R.id.cancel_accessibility_button);

        //Preparing the recycler view
        appsAdapter = new AppsAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(LinearLayoutManager.VERTICAL);
        appsList.setAdapter(appsAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        appsList.addItemDecoration(itemDecoration);
        appsList.setLayoutManager(layoutManager);

        //Loading apps only now
        Log.i(logTag, "Try to load");

        //On click listeners
        okAccessibilityButton.setOnClickListener(new RefreshClickListener(this));
        cancelAccessibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK with CLEAR_TASK empties the current task before MainActivity starts, so
                // Back cannot return to this screen.
                Intent intent = new Intent(AppsActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //Loading only if Accessibility is on.
        if (AccessibilityHelper.getInstance(this).isEnabled()){

            // With accessibility on, the prompt container is hidden and the list stays hidden
            // behind the loading view while apps load.
            enableAccessibilityContainer.setVisibility(View.GONE);
            appsList.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            AppsLoader appsLoader = new AppsLoader(this, this);
            //Clearing all block registry, updating with new data
            AppBlockRegistry.apps.clear();
            AppBlockRegistry.blockedApps = AppStorage.getInstance(getApplicationContext()).getBlockedApps();
            AppBlockRegistry.update();

            // The load runs off the main thread. AppsLoadTask gets this activity and the loader.
            new Thread(new AppsLoadTask(this, appsLoader)).start();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();
        getMenuInflater().inflate(R.menu.search_menu, menu);

        //Set the apps rules menu item click event
        MenuItem item = menu.findItem(R.id.menu_item_apps_settings);
        // Held in a final local so the anonymous listener can launch from the activity.
        final AppsActivity activity = this;
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle bundle = new Bundle();
                // An empty Bundle is attached. AppsRules does not read any extras.
                Intent intent = new Intent(activity, AppsRules.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem mSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) mSearch.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Integer.MAX_VALUE removes the default width cap, so the expanded search field can span
        // the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {});

        // Posted only when accessibility is on and storage has not recorded appsPromptShown. The
        // prompt gets the activity in two roles, like the main screen's prompt.
        if(AccessibilityHelper.getInstance(this).isEnabled() && !AppStorage.getInstance(getApplicationContext()).appsPromptShown)
        {
            Handler handler = new Handler();
            handler.post(new AppsPromptTask(this, activity, this));

        }

        return super.onCreateOptionsMenu(menu);
    }

    //Home button is pressed
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen. Every item still goes on to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
