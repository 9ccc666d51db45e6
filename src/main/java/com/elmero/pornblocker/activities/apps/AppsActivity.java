/*
 * Shows every launchable app with a block or unblock toggle, filterable by a search box in the
 * action bar. Loading is asynchronous: loadApps shows a spinner, AppsHelper builds the list on a
 * worker thread, and the callback moves back to the UI thread to fill the adapter. After each
 * load, if the accessibility service is off, an alert offers its settings page; cancelling hides
 * the list and shows a retry button that runs loadApps again. The options menu opens AppsRules
 * and, once the service is on, runs a one-time walkthrough on that menu item.
 */
package com.elmero.pornblocker.activities.apps;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.accessibilityService.AccessibilityServiceHelper;
import com.elmero.pornblocker.activities.dialogs.ShowAlerts;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.walkthrough.ViewTutorial;
import com.elmero.pornblocker.activities.walkthrough.Walkthrough;

import java.util.ArrayList;

public class AppsActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private LinearLayout loadingContainer;
    private LinearLayout appsButtonContainer;
    private MaterialButton appsButton;
    private AppsAdapter mAdapter;
    private SearchView searchView;

    private String Tag = "PureWeb_AppsActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.setTitle(R.string.app_blocker);

        setContentView(R.layout.activity_apps);

        // These views take turns: the list, the loading spinner and the retry button container are
        // switched by visibility in loadApps and its callbacks.
        mRecyclerView = (RecyclerView) findViewById(R.id.apps_list);
        loadingContainer = (LinearLayout) findViewById(R.id.loading);
        appsButtonContainer = (LinearLayout) findViewById(R.id.apps_button_container);
        appsButton = (MaterialButton) findViewById(R.id.apps_button);

        // The adapter starts empty; its lists arrive only when the first load completes.
        mAdapter = new AppsAdapter(this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);

        Log.i(Tag, "Try to load");
        loadApps();

        // The retry button reloads from scratch, which also re-checks the accessibility service
        // afterwards.
        this.appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadApps();
            }
        });


    }

    /**
     * Hides the list and the retry button and shows the spinner until the callback below swaps
     * them back.
     */
    private void loadApps() {
        mRecyclerView.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        appsButtonContainer.setVisibility(View.GONE);

        final Context act = this;


        AppsHelper.loadApps(this, new AppsHelper.OnAppsLoaded() {
            @Override
            public void onLoaded(final ArrayList<App> apps) {


                // AppsHelper calls onLoaded on its own worker thread, so all view changes are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The load finishes some time later and the user may have left by
                            // then; updating views or opening a dialog on a finishing activity is
                            // skipped.
                            if (!((Activity) act).isFinishing()) {
                                // The unfiltered master list must be set before submitList,
                                // because the search filter always draws from it; an empty query
                                // restores it.
                                mAdapter.submitDefaultList(apps);
                                mAdapter.submitList(apps);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                loadingContainer.setVisibility(View.GONE);


                                // Checked after every load, so a user who returns from settings
                                // without enabling the service is asked again on the next retry.
                                if (!AccessibilityServiceHelper.isAccessibilityServiceEnabled(act)) {
                                    ShowAlerts.AccessibilityAlert(act, new ShowAlerts.onClickInterface() {
                                        @Override
                                        public void onOkClick() {
                                            // The helper keeps a reference to this activity before
                                            // leaving for the system settings page.
                                            AccessibilityServiceHelper.returningActivity = ((Activity) act);
                                            AccessibilityServiceHelper.openSettingsPage(act);
                                        }
                                    }, new ShowAlerts.onCancelClickInterface() {
                                        @Override
                                        public void onCancelClick() {
                                            // Leaves only the retry button visible; tapping it
                                            // reloads and shows the alert again if the service is
                                            // still off.
                                            mRecyclerView.setVisibility(View.GONE);
                                            loadingContainer.setVisibility(View.GONE);
                                            appsButtonContainer.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions here are only logged, so a failure leaves the spinner or
                            // list in whatever state it had reached.
                            Log.i(Tag, e.toString());
                        }
                    }
                });
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from doubling if the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.search_menu, menu);


        final Context ctx = this;
        MenuItem settings = menu.findItem(R.id.menu_item_apps_settings);
        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle bundle = new Bundle();


                // The bundle is empty; AppsRules reads nothing from it.
                Intent rulesSettings = new Intent(ctx, AppsRules.class);
                rulesSettings.putExtras(bundle);
                startActivity(rulesSettings);
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The search widget is the action view of the search menu item, so it exists only after
        // the menu is inflated.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Lets the expanded search box span the full action bar width instead of the default cap.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Both submit and every keystroke run the same filter, so results update live; returning
        // false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                mAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                mAdapter.getFilter().filter(query);
                return false;
            }
        });

        // The walkthrough points at the rules menu item, and is only offered once the
        // accessibility service is enabled.
        if (AccessibilityServiceHelper.isAccessibilityServiceEnabled(this)) {
            startWalkthrough();
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void startWalkthrough() {
        // Storage's flag is set when a walkthrough ends, so it runs at most once across launches.
        if (Storage.isWalkThroughAppsActivity) {
            return;
        }

        final Context act = this;
        // Posted so it runs after onCreateOptionsMenu returns and the menu item's view exists for
        // findViewById.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ViewTutorial> helps = new ArrayList<>();
                helps.add(new ViewTutorial(findViewById(R.id.menu_item_apps_settings), getResources().getString(R.string.spotlight_block_newly_apps_title), getResources().getString(R.string.spotlight_block_newly_apps_description), 30));

                Walkthrough walkThrough = new Walkthrough(helps, ((Activity) act));
                walkThrough.setOnEndListener(new Walkthrough.onEndListener() {
                    @Override
                    public void onEnd() {
                        // Persist completion so later visits skip the walkthrough.
                        Storage.setIsWalkThroughAppsActivity(true,act);
                    }
                });
                walkThrough.start();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
