/*
 * Lets the user choose which app and game categories to block, and whether new apps and new games
 * are blocked. A PreferenceFragment loads pref_apps and fills two multi-select lists from
 * CategoryCatalog, split by isGame. It preselects the keys found in the stored selectedCategories.
 * Each list change replaces the matching key set, rebuilds the selection, stores it in AppStorage
 * and in the appscategories array of the Options.data JSON, then refreshes the count summaries.
 * The two switches save their own flags.
 */
package com.elmero.pornblocker.ui.apps;

import android.content.Context;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.elmero.pornblocker.R;

import appslist.BlockedHostEntry;

import catalog.CategoryCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.AppStorage;

public class AppsRules extends AppCompatActivity {

    /**
     * These static fields are assigned in onViewCreated and are shared with updateSummaries, which
     * checks the category lists for null before using them.
     */
    public static SwitchPreference allAppsSwitch;
    public static SwitchPreference allGamesSwitch;
    public static MultiSelectListPreference appCategories;
    public static MultiSelectListPreference gameCategories;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.app_blocker);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps_rules);

        // The preference fragment is hosted in the window's root content view.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new AppsPreferenceFragment())
                .commit();
    }

    //Home button is pressed
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen, and the item still goes on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and nested, so the framework can recreate the fragment without an outer instance.
     */
    public static final class AppsPreferenceFragment extends PreferenceFragment{

        //Selected app categories
        public HashSet<String> blockedAppKeys = new HashSet<>();
        public HashSet<String> blockedGameKeys = new HashSet<>();

        //Saving the selected apps/games categories
        public static void saveSelectedApps(AppsPreferenceFragment context, Context c){

            ArrayList<String> allKeys = new ArrayList<>();
            allKeys.addAll(new ArrayList<>(context.blockedAppKeys));
            allKeys.addAll(new ArrayList<>(context.blockedGameKeys));

            //Get all app/game categories that are selected by user
            //Get from categories global data set
            ArrayList<BlockedHostEntry> selectedApps = new ArrayList<>();
            for (String key : allKeys) {
                for (BlockedHostEntry blockutile : (List<BlockedHostEntry>) CategoryCatalog.getInstance(c.getApplicationContext()).categories) {
                    if (blockutile.key.equals(key)) {
                        selectedApps.add(blockutile);
                    }
                }
            }

            //Store the selected apps/games categories
            AppStorage settings = AppStorage.getInstance(c.getApplicationContext());
            // The in-memory selection is set before the JSON write, so updateSummaries counts the
            // new set even if writing the JSON fails.
            settings.selectedCategories = selectedApps;
            String optionsString = settings.readString("Options.data");

            // An empty stored string becomes an empty object. Other keys already in Options.data
            // are kept, and only appscategories is overwritten.
            if (optionsString.equals("")) {
                optionsString = "{}";
            }

            try {
                JSONArray selectedAppsArray = new JSONArray();
                JSONObject options = new JSONObject(optionsString);

                //Selected apps to options data
                for (BlockedHostEntry app : selectedApps) {
                    // Each category is stored as an object with name, key and isgame fields.
                    JSONObject jsonObj = new JSONObject("{}");
                    jsonObj.put("name", app.name);
                    jsonObj.put("key", app.key);
                    jsonObj.put("isgame", app.isGame);
                    selectedAppsArray.put(jsonObj);
                }

                options.put("appscategories", selectedAppsArray);
                // saveString takes the value first and the storage key second.
                settings.saveString(options.toString(), "Options.data");
            } catch (JSONException e) {

                // On a JSON error Options.data is left as it was, while selectedCategories already
                // holds the new selection.
                Log.i("PureWeb_Storage", e.toString());
            }

            context.updateSummaries(c);
        }

        /**
         * Counts the stored selection by isGame and sets each list's summary to its count. For
         * example, 3 apps and 0 games give the app list a summary built from "3" and leave the
         * game list without one.
         */
        public final void updateSummaries(Context application){
            // Returns early when the fragment is detached or onViewCreated has not yet looked up
            // the lists.
            if(!isAdded() || appCategories == null || gameCategories == null){
                return;
            }
            //Update the amount of selected items
            AppStorage settings = AppStorage.getInstance(application.getApplicationContext());
            int selectedAppsCount = 0;
            int selectedGamesCount = 0;

            for (BlockedHostEntry app : settings.selectedCategories) {
                if(app.isGame) selectedGamesCount++;
                else selectedAppsCount++;
            }

            try {
                // Cleared first, so a list with zero selections shows no summary at all.
                appCategories.setSummary(null);
                gameCategories.setSummary(null);
                if (selectedAppsCount > 0) {
                    appCategories.setSummary(application.getString(R.string.blocked_categories_summary, String.valueOf(selectedAppsCount)));
                }
                if (selectedGamesCount > 0) {
                    gameCategories.setSummary(application.getString(R.string.blocked_categories_summary, String.valueOf(selectedGamesCount)));
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // Loads pref_apps, whose preference keys onViewCreated looks up by name.
            addPreferencesFromResource(R.xml.pref_apps);
            setHasOptionsMenu(true);
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final Context context = view.getContext();

            //Get settings
            AppStorage settings = AppStorage.getInstance(context.getApplicationContext());

            //All apps and all games categories
            final ArrayList<String> apps = new ArrayList<>();
            final ArrayList<String> appsCategoryKeys = new ArrayList<>();
            final ArrayList<String> games = new ArrayList<>();
            final ArrayList<String> gamesCategoryKeys = new ArrayList<>();

            //Checkboxes and switches
            allAppsSwitch = (SwitchPreference) findPreference("pref_all_apps");
            allGamesSwitch = (SwitchPreference) findPreference("pref_all_games");
            // The switches start from the stored flags.
            allGamesSwitch.setChecked(settings.newGamesBlocking);
            allAppsSwitch.setChecked(settings.newAppsBlocking);

            allGamesSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The listener runs before the switch toggles, so the new state is taken as
                    // the inverse of the current checked state rather than from newValue.
                    // Returning true lets the toggle go ahead.
                    SwitchPreference pref = (SwitchPreference) preference;
                    //Whether new games get blocked
                    boolean switchValue = !pref.isChecked();
                    //Remember the setting

                    AppStorage settings = AppStorage.getInstance(context.getApplicationContext());
                    settings.newGamesBlocking = switchValue;
                    settings.saveBoolean("isnewgamesblocking", settings.newGamesBlocking);

                    return true;
                }
            });

            allAppsSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The same inverse-of-checked rule as the games switch, saved under
                    // isnewappsblocking.
                    SwitchPreference pref = (SwitchPreference) preference;
                    //Whether new apps get blocked
                    boolean switchValue = !pref.isChecked();

                    //Remember the setting
                    AppStorage settings = AppStorage.getInstance(context.getApplicationContext());
                    settings.newAppsBlocking = switchValue;
                    settings.saveBoolean("isnewappsblocking", settings.newAppsBlocking);
                    return true;
                }
            });

            //Fill the apps
            appCategories = (MultiSelectListPreference) findPreference("pref_category_apps");
            gameCategories = (MultiSelectListPreference) findPreference("pref_category_games");

            // One pass splits the catalog into apps and games, so each display name stays at the
            // same index as its key.
            for (BlockedHostEntry blockutile : (List<BlockedHostEntry>) CategoryCatalog.getInstance(context.getApplicationContext()).categories) {

                if (!blockutile.isGame) {
                    apps.add(blockutile.name);
                    appsCategoryKeys.add(blockutile.key);
                } else {
                    games.add(blockutile.name);
                    gamesCategoryKeys.add(blockutile.key);
                }
            }

            //Getting selected categories vals
            for (BlockedHostEntry selectedItem : AppStorage.getInstance(context.getApplicationContext()).selectedCategories) {
                // Preselection comes from the stored selection, split the same way into game and
                // app keys.
                if(selectedItem.isGame){
                    blockedGameKeys.add(selectedItem.key);
                } else {
                    blockedAppKeys.add(selectedItem.key);
                }
            }

            //Setting all currently selected values
            gameCategories.setValues(blockedGameKeys);
            appCategories.setValues(blockedAppKeys);

            //Setting app categories
            appCategories.setEntries(apps.toArray(new CharSequence[0]));
            // Entries hold the display names and entry values hold the keys. The two arrays must
            // stay index-aligned.
            appCategories.setEntryValues(appsCategoryKeys.toArray(new CharSequence[0]));

            //Setting game categories
            gameCategories.setEntries(games.toArray(new CharSequence[0]));
            gameCategories.setEntryValues(gamesCategoryKeys.toArray(new CharSequence[0]));

            gameCategories.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object selectedSet) {
                    // The new set of keys from the framework replaces the field before saving.
                    // Returning true lets the list keep the new set.
                    blockedGameKeys = (HashSet<String>)selectedSet;
                    saveSelectedApps(AppsPreferenceFragment.this, context);
                    return true;
                }
            });

            appCategories.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object selectedSet) {
                    // The same as the games list: the set is replaced, then the combined selection
                    // is saved.
                    blockedAppKeys = (HashSet<String>)selectedSet;
                    saveSelectedApps(AppsPreferenceFragment.this, context);
                    return true;
                }
            });

            //Update labels
            updateSummaries(context);
        }
    }
}
