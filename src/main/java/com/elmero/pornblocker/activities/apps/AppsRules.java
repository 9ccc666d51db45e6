/*
 * Hosts a preference screen for rules about blocking apps by category and for blocking newly
 * installed apps and games. The fragment loads options from Storage, sets two switches from its
 * flags and builds two multi-select lists, one for app categories and one for game categories,
 * from Categories. Ticked values come from Storage's blocked categories, and each change to either
 * list saves the union of both selections back through Storage as Category objects.
 */
package com.elmero.pornblocker.activities.apps;

import android.content.Context;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsRules extends AppCompatActivity {

    private String Tag = "PureWeb_AppsRules";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.setTitle(R.string.app_blocker);

        setContentView(R.layout.activity_apps_rules);

        // The preference fragment replaces the window content, sitting over the layout set above.
        getFragmentManager().beginTransaction()
                .replace(android.R.id
                        .content, new AppRulesFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The preference fields are static, so they hold the views of the most recently created
     * fragment.
     */
    public static class AppRulesFragment extends PreferenceFragment {
        static private SwitchPreference allAppsPref;
        static private
        SwitchPreference allGamesPref;
        static private MultiSelectListPreference categoriesAppsPref;
        static private MultiSelectListPreference categoriesGamesPref;

        String Tag = "PureWeb_AppRulesFragment";

        /**
         * Current selections as category keys; each list's change listener replaces its set, and
         * saveCategories combines both.
         */
        Set<String> appsValues = new HashSet<>();
        Set<String> gamesValues = new HashSet<>();


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_apps);
            setHasOptionsMenu(true);


        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Context context = view.getContext();


            // Loads the stored flags and BlockedCategories before they are read below.
            Storage.LoadOptions(context);
            ArrayList<Categories.Category> blockedCategories = Storage.BlockedCategories;


            List<CharSequence> category_entries_apps_titles = new ArrayList<>();
            List<CharSequence> category_entries_apps_values = new ArrayList<>();
            List<CharSequence> category_entries_games_titles = new ArrayList<>();
            List<CharSequence> category_entries_games_values = new ArrayList<>();


            allAppsPref = (SwitchPreference) findPreference("pref_all_apps");
            allGamesPref = (SwitchPreference) findPreference("pref_all_games");


            // Switches start from the stored values rather than the preference file's own state.
            allGamesPref.setChecked(Storage.isNewGamesBlocking);
            allAppsPref.setChecked(Storage.isNewAppsBlocking);


            allGamesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SwitchPreference pref = (SwitchPreference) preference;
                    // While the listener runs, the switch still holds its old state, so its
                    // negation is the new value being stored.
                    Storage.setIsNewGamesBlocking(!pref.isChecked(), context);

                    setIsBlocking();

                    return true;
                }
            });


            allAppsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SwitchPreference pref = (SwitchPreference) preference;
                    Storage.setIsNewAppsBlocking(!pref.isChecked(), context);
                    setIsBlocking();
                    return true;
                }
            });

            categoriesAppsPref = (MultiSelectListPreference) findPreference("pref_category_apps");
            categoriesGamesPref = (MultiSelectListPreference) findPreference("pref_category_games");


            // Each category goes to exactly one list by its game flag; titles and keys are added
            // in the same order so entries line up with values.
            for (Categories.Category cat : Categories.Categories) {
                if (!cat.isGame) {
                    category_entries_apps_titles.add(cat.getName());
                    category_entries_apps_values.add(cat.getKey());
                } else {
                    category_entries_games_titles.add(cat.getName());
                    category_entries_games_values.add(cat.getKey());
                }
            }

            // Pre-ticks stored blocked categories in the matching list, using the same game split.
            for (Categories.Category cat : Storage.BlockedCategories) {
                if (cat.isGame()) {
                    gamesValues.add(cat.getKey());
                } else {
                    appsValues.add(cat.getKey());
                }
            }

            // Values are set before entries and entry values, which are filled from the lists
            // built above.
            categoriesGamesPref.setValues(gamesValues);
            categoriesAppsPref.setValues(appsValues);

            categoriesAppsPref.setEntries(category_entries_apps_titles.toArray(new CharSequence[0]));
            categoriesAppsPref.setEntryValues(category_entries_apps_values.toArray(new CharSequence[0]));

            categoriesGamesPref.setEntries(category_entries_games_titles.toArray(new CharSequence[0]));
            categoriesGamesPref.setEntryValues(category_entries_games_values.toArray(new CharSequence[0]));


            categoriesGamesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is the full set of ticked keys, replacing the previous set
                    // rather than adding to it.
                    gamesValues = (HashSet<String>) newValue;

                    saveCategories(context);
                    setIsBlocking();
                    return true;
                }
            });

            categoriesAppsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    appsValues = (HashSet<String>) newValue;

                    saveCategories(context);
                    setIsBlocking();
                    return true;
                }
            });
        }

        /**
         * Maps ticked keys from both lists back to Category objects and stores them as one list,
         * so changing one list also rewrites the other's stored selection.
         */
        private void saveCategories(Context context) {
            ArrayList<String> selectedKeys = new ArrayList<>();


            // Apps keys come first, then games keys; within each set the order is that of HashSet
            // iteration.
            selectedKeys.addAll(new ArrayList(appsValues));
            selectedKeys.addAll(new ArrayList(gamesValues));

            ArrayList<Categories.Category> selectedCategories = new ArrayList<>();


            // Each key is compared with every category; a key matching no category is dropped, and
            // one matching several adds each.
            for (String s : selectedKeys) {
                for (Categories.Category cat : Categories.Categories) {
                    if (cat.getKey().equals(s)) {
                        selectedCategories.add(cat);
                    }
                }

            }

            // The stored list is replaced as a whole; with nothing ticked an empty list is saved.
            Storage.setAppsCategories(selectedCategories, context);

        }

        private void setIsBlocking() {

        }

    }

}
