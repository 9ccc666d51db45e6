/*
 * Checks that the apps rules screen shows the stored blocking switches and categories, and that
 * its change listeners save new choices. Storage is seeded first, and then the activity is built.
 * Its preferences are looked up in the fragment placed at android.R.id.content. The listeners are
 * then called directly. Storage is reset and reloaded so that the final assertions read only what
 * was written back.
 */
package com.elmero.pornblocker.activities.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppsRulesTest {

    @Test
    public void rulesShowWhatIsStoredAndSaveChanges() {
        // Clears shared static Storage state before seeding, so values from other tests cannot
        // reach this screen.
        TestSupport.resetStorage();
        Application app = RuntimeEnvironment.getApplication();
        Storage.setIsNewGamesBlocking(true, app);
        ArrayList<Categories.Category> stored = new ArrayList<>();
        // Keeps only the category keyed DATING, so the stored app categories hold exactly one
        // entry.
        for (Categories.Category c : Categories.Categories)
            if (c.getKey().equals("DATING")) stored.add(c);
        Storage.setAppsCategories(stored, app);

        AppsRules activity = Robolectric.buildActivity(AppsRules.class).setup().get();
        // Runs pending main-thread work so the preference fragment is attached before it is looked
        // up.
        shadowOf(activity.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference apps = (SwitchPreference) fragment.findPreference("pref_all_apps");
        SwitchPreference games = (SwitchPreference) fragment.findPreference("pref_all_games");
        MultiSelectListPreference appCategories = (MultiSelectListPreference) fragment.findPreference("pref_category_apps");
        MultiSelectListPreference gameCategories = (MultiSelectListPreference) fragment.findPreference("pref_category_games");
        // Only the games flag was set, so the apps switch is expected off and the games switch on.
        assertFalse(apps.isChecked());
        assertTrue(games.isChecked());
        assertEquals(Set.of("DATING"), appCategories.getValues());
        // The list opens in the program's CategoriesPreference dialog.
        ((CategoriesPreference) appCategories).showDialog(null);
        assertTrue(appCategories.getDialog().isShowing());

        // Calling the listener rather than clicking tests only what the listener saves; the
        // switch's own checked state is not what is asserted later.
        apps.getOnPreferenceChangeListener().onPreferenceChange(apps, true);
        gameCategories.getOnPreferenceChangeListener().onPreferenceChange(gameCategories, new HashSet<>(Set.of("CASINO")));

        // Resetting and then calling LoadOptions makes the checks below depend on saved values,
        // not on fields the listeners set in memory.
        TestSupport.resetStorage();
        Storage.LoadOptions(app);
        assertTrue(Storage.isNewAppsBlocking);
        assertTrue(Storage.isNewGamesBlocking);
        List<String> keys = new ArrayList<>();
        for (Categories.Category c : Storage.BlockedCategories) keys.add(c.getKey());
        // The saved list keeps the app choice DATING and puts the game choice CASINO after it, so
        // choosing game categories did not replace the app ones.
        assertEquals(List.of("DATING", "CASINO"), keys);
    }
}
