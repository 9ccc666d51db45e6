/*
 * Checks where StartActivity sends the user. With no stored account it opens LoginActivity and
 * records a device id that stays the same across launches. With a stored account, the server's
 * answer decides the next screen. An accepted account goes to EnterActivity when the password
 * prompt is on, or to MainActivity otherwise. A refused account goes to LoginActivity and the
 * stored password is cleared. An unreachable server shows a retry view instead.
 */
package com.elmero.pornblocker.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStorage();
        TestSupport.startAccountServer("a@b.c", "secret");
    }

    /**
     * Waits until the activity has either started another activity or shown its retry view. It
     * then returns the started intent, which is null in the retry case.
     */
    private Intent routeOf(StartActivity activity) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || activity.retryContainer.getVisibility() == View.VISIBLE);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void storeAccount(String password, boolean isPassword) {
        Storage.setEmail("a@b.c", RuntimeEnvironment.getApplication());
        Storage.setPassword(password, RuntimeEnvironment.getApplication());
        Storage.setIsPassword(isPassword, RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherWithoutAccountStoresDeviceIdAndOpensLogin() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The app's launcher intent must resolve to StartActivity, so this test covers the real
        // entry point.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        assertEquals(LoginActivity.class.getName(), routeOf(activity).getComponent().getClassName());
        assertFalse(Storage.DeviceId.isEmpty());
        String deviceId = Storage.DeviceId;
        // A second launch must keep the device id saved by the first.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals(deviceId, Storage.DeviceId);
    }

    @Test
    public void routesByServerAnswerAndPasswordOnEnter() {
        storeAccount("secret", true);
        StartActivity enter = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(EnterActivity.class.getName(), routeOf(enter).getComponent().getClassName());

        storeAccount("secret", false);
        StartActivity main = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), routeOf(main).getComponent().getClassName());

        storeAccount("wrong", false);
        StartActivity refused = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), routeOf(refused).getComponent().getClassName());
        // A password the server refuses is cleared from storage, as well as leading to
        // LoginActivity.
        assertEquals("", Storage.Password);
    }

    @Test
    public void unreachableServerShowsRetry() {
        // Points the API at a loopback port where the test expects no server, so the account check
        // fails.
        Api.BaseUrl = "http://127.0.0.1:1/";
        storeAccount("secret", false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Called only to wait; no activity is started here, so the returned intent is not used.
        routeOf(activity);
        assertEquals(View.VISIBLE, activity.retryContainer.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }
}
