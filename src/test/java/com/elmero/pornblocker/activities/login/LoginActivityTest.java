package com.elmero.pornblocker.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The server's accounts file, read to confirm which accounts and passwords the server holds.
     */
    private Path accounts;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStorage();
        accounts = TestSupport.startAccountServer("taken@b.c", "secret");
    }

    /**
     * Builds LoginActivity with the isBlock extra set to false.
     */
    static LoginActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isBlock", false);
        intent.putExtras(extras);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Returns null when the layout shows no error, so assertions can compare against null without
     * a null dereference.
     */
    private static String error(com.google.android.material.textfield.TextInputLayout layout) {
        return layout.getError() == null ? null : layout.getError().toString();
    }

    private void signUp(LoginActivity a, String email, String password, String repassword) {
        a.signUpEmailInput.setText(email);
        a.signUpPasswordInput.setText(password);
        a.signUpRepasswordInput.setText(repassword);
        a.signUpButton.performClick();
    }

    @Test
    public void signUpChecksFieldsThenStoresAccountAndStartsTrial() throws Exception {
        LoginActivity a = start();
        // These three cases are asserted with no waiting, so empty email, email without "@" and
        // mismatched repeat password are all rejected on the device before any request.
        signUp(a, "", "p", "p");
        assertEquals(a.getString(R.string.error_field_required), error(a.signUpEmailLayout));
        signUp(a, "new b.c", "p", "p");
        assertEquals(a.getString(R.string.error_invalid_email), error(a.signUpEmailLayout));
        signUp(a, "new@b.c", "p", "q");
        assertEquals(a.getString(R.string.error_invalid_repassword), error(a.signUpRepasswordLayout));

        // An email the server already holds is rejected by the server, so the error arrives later;
        // no trial start is recorded.
        signUp(a, "taken@b.c", "p", "p");
        TestSupport.waitFor(() -> a.signUpEmailLayout.getError() != null);
        assertEquals(a.getString(R.string.error_email_exists), error(a.signUpEmailLayout));
        assertEquals(0, Storage.TrialStartTime);

        signUp(a, "new@b.c", "pw", "pw");
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("new@b.c", Storage.Email);
        assertEquals("pw", Storage.Password);
        assertNotEquals(0, Storage.TrialStartTime);
        assertTrue(Files.readString(accounts).contains("new@b.c=pw"));
    }

    @Test
    public void signInRefusesWrongPasswordAndKeepsTheFirstTrialStart() {
        // Presets a trial start of 1000 to show that signing in keeps an earlier start instead of
        // setting a new one.
        Storage.setTrialStartTime(1000, RuntimeEnvironment.getApplication());
        LoginActivity a = start();
        a.signInEmailInput.setText("taken@b.c");
        a.signInPasswordInput.setText("wrong");
        a.signInButton.performClick();
        // The wrong password is refused by the server, so the error on the password field appears
        // asynchronously.
        TestSupport.waitFor(() -> a.signInPasswordLayout.getError() != null);
        assertEquals(a.getString(R.string.error_incorrect_password), error(a.signInPasswordLayout));

        a.signInPasswordInput.setText("secret");
        a.signInButton.performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The preset value is unchanged after sign-in, and the email field shows no error.
        assertEquals(1000, Storage.TrialStartTime);
        assertNull(a.signInEmailLayout.getError());
    }
}
