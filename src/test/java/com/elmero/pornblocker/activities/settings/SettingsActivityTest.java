package com.elmero.pornblocker.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The server's accounts file, read to confirm that changes reached the server.
     */
    private Path accounts;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStorage();
        accounts = TestSupport.startAccountServer("a@b.c", "secret");
        Storage.setEmail("a@b.c", RuntimeEnvironment.getApplication());
        Storage.setPassword("secret", RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void fill(AlertDialog dialog, int id, String text) {
        ((TextInputEditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Returns the field's error as a string, or null when none is shown.
     */
    private static String error(AlertDialog dialog, int id) {
        CharSequence e = ((TextInputEditText) dialog.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void emailChangeIsCheckedLocallyThenOnTheServer() throws Exception {
        EmailPreference pref = (EmailPreference) fragment.findPreference("pref_email");
        pref.showDialog(null);
        AlertDialog dialog = (AlertDialog) pref.getDialog();

        fill(dialog, R.id.pref_old_email_textinput, "x@b.c");
        fill(dialog, R.id.pref_email_textinput, "new@b.c");
        fill(dialog, R.id.pref_reemail_textinput, "new@b.c");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The old email is compared with the stored one without waiting, so a wrong old email
        // fails on the device before any request.
        assertEquals(activity.getString(R.string.error_incorrect_email), error(dialog, R.id.pref_old_email_textinput));

        fill(dialog, R.id.pref_old_email_textinput, "a@b.c");
        fill(dialog, R.id.pref_reemail_textinput, "other@b.c");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the old email right, a repeat that differs from the new email is the next local
        // error.
        assertEquals(activity.getString(R.string.error_invalid_reemail), error(dialog, R.id.pref_reemail_textinput));

        fill(dialog, R.id.pref_reemail_textinput, "new@b.c");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals("new@b.c", Storage.Email);
        assertTrue(Files.readString(accounts).contains("new@b.c=secret"));
    }

    @Test
    public void passwordChangeIsCheckedLocallyThenOnTheServer() throws Exception {
        PasswordPreference pref = (PasswordPreference) fragment.findPreference("pref_password");
        pref.showDialog(null);
        AlertDialog dialog = (AlertDialog) pref.getDialog();

        fill(dialog, R.id.pref_old_password_textinput, "secret");
        fill(dialog, R.id.pref_password_textinput, "fresh");
        fill(dialog, R.id.pref_repassword_textinput, "other");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The repeat-password check fails on the device even when the old password is right.
        assertEquals(activity.getString(R.string.error_invalid_repassword), error(dialog, R.id.pref_repassword_textinput));

        fill(dialog, R.id.pref_old_password_textinput, "wrong");
        fill(dialog, R.id.pref_repassword_textinput, "fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the old email, a wrong old password is refused by the server, so its error
        // appears only after waiting and the stored password stays "secret".
        TestSupport.waitFor(() -> error(dialog, R.id.pref_old_password_textinput) != null);
        assertEquals("secret", Storage.Password);

        fill(dialog, R.id.pref_old_password_textinput, "secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing());
        assertEquals("fresh", Storage.Password);
        assertTrue(Files.readString(accounts).contains("a@b.c=fresh"));
    }

    @Test
    public void switchesStoreTheirFlags() {
        // Calls the change listeners directly, so only what they save and show is tested, not the
        // switches' own checked state.
        SwitchPreference youtube = (SwitchPreference) fragment.findPreference("pref_youtube_safe_mode");
        youtube.getOnPreferenceChangeListener().onPreferenceChange(youtube, true);
        SwitchPreference uprotect = (SwitchPreference) fragment.findPreference("pref_uninstall_protection");
        uprotect.getOnPreferenceChangeListener().onPreferenceChange(uprotect, true);
        // With the accessibility service off, the alert's next opens its settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // Resetting and then reloading confirms that both flags were saved, not just set in
        // memory.
        TestSupport.resetStorage();
        Storage.LoadOptions(activity);
        assertTrue(Storage.isYoutubeSafeMode);
        assertTrue(Storage.isUProtected);
    }
}
