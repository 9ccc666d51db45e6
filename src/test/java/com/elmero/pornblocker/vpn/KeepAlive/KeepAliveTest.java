/*
 * Robolectric tests check three things: that protection stored as on is started again by the
 * keep-alive worker, by boot and by replacement of the app's own package, and that a check finding
 * no payment and no trial stops it and posts a notice. setUp empties storage, treats VPN consent
 * as given and marks the helper unprepared. storeWorking writes the flags to storage but clears
 * their in-memory copies, so the code under test must read them back itself.
 */
package com.elmero.pornblocker.vpn.KeepAlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.service.FilterMainService;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        FilterServiceHelper.setIsPrepared(false);
    }

    /** Protection that should be on: paid and working, stored as after a reboot. */
    private void storeWorking() {
        Storage.setIsPaid(true, app);
        Storage.setIsWorking(true, app);
        // Clearing the static copies leaves only the stored values, as a new process after a
        // reboot would see them.
        Storage.isPaid = false;
        Storage.isWorking = false;
    }

    private String nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Each call takes one queued start intent, so null means nothing more was started since
        // the last call.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void workRestartsProtectionThatShouldBeOn() {
        KeepAliveWork work = TestListenableWorkerBuilder.from((Context) app, KeepAliveWork.class).build();
        assertEquals(ListenableWorker.Result.success(), work.doWork());
        // Empty storage means protection was never on, so the worker succeeds without starting
        // anything.
        assertEquals(null, nextStartedService());

        storeWorking();
        assertEquals(ListenableWorker.Result.success(), work.doWork());
        assertEquals(FilterMainService.class.getName(), nextStartedService());
    }

    @Test
    public void bootAndUpdateRestartProtectionThatShouldBeOn() {
        storeWorking();
        new onBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(FilterMainService.class.getName(), nextStartedService());

        new onAppUpdate().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
        // A plain package-added broadcast starts nothing; only the broadcast for the app's own
        // replaced package restarts protection.
        assertEquals(null, nextStartedService());
        // Puts the helper's prepared flag back to its setUp value, so the replaced-package case
        // starts from the same state as the boot case.
        FilterServiceHelper.setIsPrepared(false);
        new onAppUpdate().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(FilterMainService.class.getName(), nextStartedService());
    }

    @Test
    public void unpaidCheckOutOfTrialStopsProtectionWithNotification() {
        storeWorking();
        // storeWorking cleared the in-memory flags, so they are loaded from storage before the
        // check reads them.
        Storage.LoadOptions(app);
        FilterServiceHelper.checkSubscription(app);
        // The check ends off the test thread, and the one-slot array lets the polling lambda keep
        // the stop intent it finds.
        Intent[] stopped = new Intent[1];
        TestSupport.waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);

        assertEquals(FilterMainService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(Storage.isWorking);
        assertFalse(Storage.isPaid);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.subscription_warning_canceled),
                shadowOf(shadowOf(notifications).getNotification(2221)).getContentText().toString());
    }
}
