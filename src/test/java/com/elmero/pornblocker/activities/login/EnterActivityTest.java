/*
 * Checks the EnterActivity password gate. A wrong password sets an error on the password field and
 * starts nothing, while the stored password opens MainActivity. The stored password is set through
 * Storage before the activity is built, and the activity's fields are used directly to type and
 * press enter.
 */
package com.elmero.pornblocker.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {

    @Test
    public void rightPasswordOpensMainAndWrongOneShowsError() {
        TestSupport.resetStorage();
        Storage.setPassword("secret", RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterActivity.class);
        Bundle extras = new Bundle();
        // Opened with isBlock false, which is the case where a correct password is expected to
        // lead to MainActivity.
        extras.putBoolean("isBlock", false);
        intent.putExtras(extras);
        EnterActivity a = Robolectric.buildActivity(EnterActivity.class, intent).setup().get();

        a.passwordInput.setText("wrong");
        a.enterButton.performClick();
        assertEquals(a.getString(R.string.error_incorrect_password), a.passwordLayout.getError().toString());
        // A wrong password must not start any activity, so the gate holds until the right one is
        // typed.
        assertNull(shadowOf(a).getNextStartedActivity());

        a.passwordInput.setText("secret");
        a.enterButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
