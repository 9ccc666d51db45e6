/*
 * Loads the stored options first, then shows a preference screen whose two switches start from
 * Storage's fields rather than from saved preference values. Each change is written back through
 * Storage before any follow-up. Turning the YouTube switch re-runs the filter setup. Switching
 * uninstall protection on shows a dialog whose OK leads to the accessibility settings when that
 * service is off.
 */
package com.elmero.pornblocker.activities.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.accessibilityService.AccessibilityServiceHelper;
import com.elmero.pornblocker.activities.dialogs.ShowAlerts;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

/**
 * Account and protection settings: email and password changes, YouTube safe mode and uninstall
 * protection.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.settings);
        // Must come before the fragment's onCreate, which reads Storage.isYoutubeSafeMode and
        // Storage.isUProtected to set the switches.
        Storage.LoadOptions(this);
        // Uses the platform fragment manager because PreferenceFragment is an android.app
        // fragment. Replacing android.R.id.content makes it the whole screen.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow just closes this screen instead of moving to a parent activity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
            final Activity activity = getActivity();

            // The keys must match those in pref_settings; an unknown key returns null, and
            // setChecked would then throw.
            SwitchPreference youtubePref = (SwitchPreference) findPreference("pref_youtube_safe_mode");
            // Overrides whatever the preference file holds for this key, so Storage decides the
            // shown state.
            youtubePref.setChecked(Storage.isYoutubeSafeMode);
            youtubePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Storage.setIsYoutubeSafeMode((Boolean) newValue, activity);
                    // Runs after the new value is stored, so anything it reads from Storage
                    // already sees the change.
                    FilterServiceHelper.initFiltersData(activity);
                    // Returning true lets the switch take the new state.
                    return true;
                }
            });

            SwitchPreference uprotectPref = (SwitchPreference) findPreference("pref_uninstall_protection");
            uprotectPref.setChecked(Storage.isUProtected);
            uprotectPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stored before the dialog, so the protection flag is already on whatever the
                    // user picks.
                    Storage.setIsUProtected((Boolean) newValue, activity);
                    // Uninstall protection works through the accessibility service, so turning it
                    // on asks to enable the service when it is off.
                    if ((Boolean) newValue) {
                        ShowAlerts.UprotectAlert(activity, new ShowAlerts.onClickInterface() {
                            @Override
                            public void onOkClick() {
                                // With the service already enabled, OK does nothing more.
                                if (!AccessibilityServiceHelper.isAccessibilityServiceEnabled(activity)) {
                                    AccessibilityServiceHelper.returningActivity = activity;
                                    AccessibilityServiceHelper.openSettingsPage(activity);
                                }
                            }
                        }, new ShowAlerts.onCancelClickInterface() {
                            // Cancel does nothing, so the switch and the stored flag both stay on.
                            @Override
                            public void onCancelClick() {
                            }
                        });
                    }
                    // Turning the switch off shows no dialog and only stores false.
                    return true;
                }
            });
        }
    }
}
