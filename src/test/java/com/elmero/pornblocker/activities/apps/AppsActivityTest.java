/*
 * AppsActivity is tested against a package manager that holds three launcher apps, one of them
 * this app itself; the list shows only two, so the app's own package is left out. Each test opens
 * the activity, waits for the list to become visible once loading ends, and idles the looper. It
 * then works the rows, the search filter, the walkthrough or the accessibility prompt, and checks
 * Storage and view visibility.
 */
package com.elmero.pornblocker.activities.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.MainActivityTest;
import com.elmero.pornblocker.activities.accessibilityService.FirewallAccessibilityService;
import com.elmero.pornblocker.activities.storage.Storage;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    private Application app;

    /**
     * Registers a launcher entry with a fixed, non-localized label, which the adapter shows and
     * the search matches against.
     */
    private void installLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Before
    public void setUp() {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        installLauncherApp("com.chess", "Chess");
        installLauncherApp("com.mail", "Mail");
        installLauncherApp(app.getPackageName(), "This app");
    }

    /**
     * The one-element array acts as an out parameter: it lets the lambda given to waitFor reach
     * the list view and lets the caller keep it after the call.
     */
    private AppsActivity open(RecyclerView[] list) {
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        list[0] = activity.findViewById(R.id.apps_list);
        // The list becomes visible only after loading finishes, so the test polls for that instead
        // of asserting right away.
        TestSupport.waitFor(() -> list[0].getVisibility() == View.VISIBLE);
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsLaunchableAppsBlocksUnblocksAndSearches() {
        RecyclerView[] list = new RecyclerView[1];
        AppsActivity activity = open(list);
        AppsAdapter adapter = (AppsAdapter) list[0].getAdapter();
        assertEquals(2, adapter.getItemCount());

        // Row 0 is whatever app the adapter put first, so its package is read from the adapter
        // instead of assumed.
        View row = list[0].findViewHolderForAdapterPosition(0).itemView;
        String packageName = adapter.getCurrentList().get(0).getApp();
        // The unblocked button adds the package to Storage, and the blocked button on the same row
        // removes it again, leaving the list empty.
        row.findViewById(R.id.blocking_button_unblocked).performClick();
        assertEquals(packageName, Storage.getApps(app).get(0).getApp());
        row.findViewById(R.id.blocking_button_blocked).performClick();
        assertTrue(Storage.getApps(app).isEmpty());

        adapter.getFilter().filter("che");
        // Filtering finishes asynchronously, so the count is polled. "che" matches only Chess.
        TestSupport.waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("Chess", adapter.getCurrentList().get(0).getAppName());
    }

    @Test
    public void walkthroughRunsOnceWhenTheServiceIsOn() {
        // Listing the service as enabled in secure settings makes the activity run the walkthrough
        // instead of showing the accessibility prompt.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + FirewallAccessibilityService.class.getName());
        RecyclerView[] list = new RecyclerView[1];
        AppsActivity activity = open(list);
        TapTargetView step = MainActivityTest.findTapTarget(activity.getWindow().getDecorView());
        // Clicking the only step through its reflected listener ends the walkthrough and stores
        // that it is done.
        ReflectionHelpers.<TapTargetView.Listener>getField(step, "listener").onTargetClick(step);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(Storage.isWalkThroughAppsActivity);

        // open is called again with the same array, which now holds the second activity's list.
        AppsActivity again = open(list);
        assertNull(MainActivityTest.findTapTarget(again.getWindow().getDecorView()));
    }

    @Test
    public void accessibilityPromptOpensSettingsOrLeavesRetry() {
        RecyclerView[] list = new RecyclerView[1];
        AppsActivity activity = open(list);
        // With the service not enabled, opening the screen leaves the accessibility prompt as the
        // latest dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.positiveButton).performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        AppsActivity again = open(list);
        // Declining leaves the button container visible, with the list and the loading view
        // hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.apps_button_container).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.apps_list).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.loading).getVisibility());
    }
}
