/*
 * Checks the forgotten-password flow against a local account server. Sending the email leads to a
 * dialog, and confirming it opens LoginActivity. The server's accounts file, read as properties,
 * then gives the account's current password. Signing in with that password through Api.Login must
 * succeed.
 */
package com.elmero.pornblocker.activities.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.server.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ForgotActivityTest {

    @Test
    public void temporaryPasswordIsSentAndSignsIn() throws Exception {
        TestSupport.resetStorage();
        // Starts the account server with one account and returns its accounts file, which is read
        // below as email=password properties.
        Path accounts = TestSupport.startAccountServer("a@b.c", "forgotten");
        ForgotActivity a = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        a.emailInput.setText("a@b.c");
        a.sendButton.performClick();
        // The request runs off the main thread, so the test polls until a dialog has appeared.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Properties stored = new Properties();
        try (Reader in = Files.newBufferedReader(accounts)) {
            stored.load(in);
        }
        // The value stored under the email is the password the server now holds for the account,
        // which the test treats as the temporary one.
        String temporary = stored.getProperty("a@b.c");
        // Uses a one-element array so the callback can write the status; 0 means no answer yet,
        // and waitFor polls until it changes.
        final int[] status = {0};
        Api.Login("a@b.c", temporary, a, response -> status[0] = response.getStatus());
        TestSupport.waitFor(() -> status[0] != 0);
        assertEquals(Api.ApiResponse.OK, status[0]);
    }
}
