/*
 * FirewallAccessibilityService is fed synthetic AccessibilityEvents and package-install intents,
 * and the tests read the overlay views it adds to the window manager and the app list in Storage.
 * setUp clears Storage and the static AccessibilityServiceHelper fields, sets the password to
 * "secret" and blocks com.blocked, and only then creates and connects a new service. Password
 * entry goes through the newest overlay's input and button. New installs are checked both by
 * direct calls to onNewAppInstall and through a real broadcast.
 */
package com.elmero.pornblocker.activities.accessibilityService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.apps.App;
import com.elmero.pornblocker.activities.apps.Categories;
import com.elmero.pornblocker.activities.apps.onNewAppCheckJob;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.Utils;
import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirewallAccessibilityServiceTest {
    private Application app;
    private FirewallAccessibilityService service;

    @Before
    public void setUp() {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        // The category job that an install may queue reads store pages from this machine only.
        onNewAppCheckJob.StoreUrl = "http://127.0.0.1:1/store/apps/details?id=";
        // These static fields survive between tests in the same JVM, so they are cleared before
        // the service connects.
        AccessibilityServiceHelper.isShowingBlockedView = false;
        AccessibilityServiceHelper.isInStartMenu = false;
        AccessibilityServiceHelper.setLastCheckedPackage("");
        Storage.setPassword("secret", app);
        Storage.setApps(new ArrayList<>(List.of(new App("com.blocked"))), app);
        service = Robolectric.setupService(FirewallAccessibilityService.class);
        service.onServiceConnected();
    }

    private void event(int type, String packageName, String text) {
        // The event comes from the platform pool. When text is given it is the only entry in the
        // event's text list, where the block-tag test places its words.
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        if (text != null) event.getText().add(text);
        service.onAccessibilityEvent(event);
    }

    private List<View> overlays() {
        // The cast to Robolectric's window-manager shadow lists the views the service has added,
        // so its size counts the overlays currently shown.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(app.WINDOW_SERVICE))).getViews();
    }

    private void enterPassword(String password) {
        // The newest overlay is used because a password attempt applies to the overlay shown most
        // recently.
        View overlay = overlays().get(overlays().size() - 1);
        ((TextInputEditText) overlay.findViewById(R.id.enter_password_input)).setText(password);
        overlay.findViewById(R.id.enter_button).performClick();
    }

    @Test
    public void blockedAppGetsOverlayAndPasswordGivesFifteenSeconds() {
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.blocked", null);
        assertEquals(1, overlays().size());
        // A wrong password keeps the overlay and puts the incorrect-password error on the input.
        enterPassword("wrong");
        assertEquals(1, overlays().size());
        assertEquals(app.getString(R.string.error_incorrect_password),
                ((TextInputEditText) overlays().get(0).findViewById(R.id.enter_password_input)).getError().toString());

        enterPassword("secret");
        assertEquals(0, overlays().size());
        assertEquals("com.blocked", AccessibilityServiceHelper.unblockedApp);
        // The delta of 1 second allows the clock to tick between entering the password and the
        // check.
        assertEquals(Utils.GetUnixTime() + 15, AccessibilityServiceHelper.unblockSafeTime, 1);
        // Leaving the app and returning within the 15 seconds brings no new overlay.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other", null);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.blocked", null);
        assertEquals(0, overlays().size());

        // Once the 15 seconds are over, leaving the app ends the exemption.
        AccessibilityServiceHelper.unblockSafeTime = Utils.GetUnixTime() - 1;
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.other", null);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.blocked", null);
        assertEquals(1, overlays().size());
    }

    @Test
    public void blockTagBringsOverlayOnlyWithUninstallProtection() {
        // The tag is placed, upper-cased, inside a longer text; the later assertion shows this
        // still brings up the overlay once protection is on.
        String text = "Uninstall " + service.blockTag.toUpperCase();
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.packageinstaller", text);
        // Uninstall protection is still off from resetStorage, so even the tag brings no overlay.
        assertEquals(0, overlays().size());

        Storage.isUProtected = true;
        // Protection is on, but text without the tag is ignored.
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.packageinstaller", "Open");
        assertEquals(0, overlays().size());
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.packageinstaller", text);
        assertEquals(1, overlays().size());
        assertTrue(AccessibilityServiceHelper.isShowingBlockedView);
    }

    private static Intent installed(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
    }

    private static boolean isBlocked(String packageName) {
        // Reads the list stored in Storage, which onNewAppInstall updates.
        for (App a : Storage.getApps(RuntimeEnvironment.getApplication()))
            if (a.getApp().equals(packageName)) return true;
        return false;
    }

    @Test
    public void newInstallsAreBlockedOrHandedToTheCategoryJob() throws Exception {
        Storage.isNewAppsBlocking = true;
        Storage.isNewGamesBlocking = true;
        // With both new-app and new-game blocking on, any install is blocked at once with no
        // category lookup.
        service.onNewAppInstall(installed("com.any"), app, false);
        assertTrue(isBlocked("com.any"));

        Storage.isNewGamesBlocking = false;
        // Resolving an http VIEW intent to com.browser makes that package count as a browser.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com")), browser);
        // With game blocking off and no blocked categories, the browser is not blocked.
        service.onNewAppInstall(installed("com.browser"), app, false);
        assertFalse(isBlocked("com.browser"));

        // Blocking the first category makes the same browser install blocked, so that category is
        // the one that covers browsers.
        Storage.BlockedCategories = new ArrayList<>(List.of(Categories.Categories.get(0)));
        service.onNewAppInstall(installed("com.browser"), app, false);
        assertTrue(isBlocked("com.browser"));

        // An app that is not a browser is not decided right away. Unique work named "work_" plus
        // the package is queued for the category job, and com.browser has exactly one such entry
        // from its earlier installs.
        service.onNewAppInstall(installed("com.game"), app, false);
        assertFalse(isBlocked("com.game"));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_com.game").get();
        assertEquals(1, work.size());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_com.browser").get().size());

        // While protection runs, an installed messenger (it takes shared plain text) is handled at
        // once; other installs wait for the VPN to start again.
        Storage.isPaid = true;
        Storage.isWorking = true;
        Storage.isNewGamesBlocking = true;
        ComponentName share = new ComponentName("com.messenger", "com.messenger.Share");
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        // An activity with a text/plain SEND filter is what marks com.messenger as a messenger.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, text);
        // The intent goes through the registered receiver. Idling the main looper delivers it
        // before the check.
        app.sendBroadcast(installed("com.messenger"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isBlocked("com.messenger"));
    }
}
