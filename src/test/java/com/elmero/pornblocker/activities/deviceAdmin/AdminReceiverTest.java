/*
 * Checks that AdminReceiver.onDisabled opens the system uninstall screen for the app's own package
 * only when DeviceAdminHelper.isAppRemoving is set, and that it clears the flag afterwards.
 */
package com.elmero.pornblocker.activities.deviceAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    @Test
    public void disablingAdminOpensUninstallOnlyWhenRemovalIsPending() {
        Application app = RuntimeEnvironment.getApplication();
        // With the removal flag not set, disabling admin starts no activity at all.
        new AdminReceiver().onDisabled(app, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The flag is static, so setting it here stays in effect until onDisabled clears it, as
        // the last assertion expects.
        DeviceAdminHelper.isAppRemoving = true;
        new AdminReceiver().onDisabled(app, new Intent());
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
        assertFalse(DeviceAdminHelper.isAppRemoving);
    }
}
