/*
 * MainActivity is driven under Robolectric through its buttons, dialogs, menu and walkthrough, and
 * each test checks view visibility, started or stopped services and activities, and Storage flags.
 * setUp starts every test from default Storage, an unprepared filter service and a finished
 * walkthrough. After each click the main looper is idled so posted UI work runs before the
 * asserts. findTapTarget is public because AppsActivityTest also uses it to find walkthrough
 * overlays.
 */
package com.elmero.pornblocker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.apps.AppsActivity;
import com.elmero.pornblocker.activities.domains.DomainsActivity;
import com.elmero.pornblocker.activities.history.HistoryActivity;
import com.elmero.pornblocker.activities.settings.SettingsActivity;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Utils;
import com.elmero.pornblocker.vpn.service.FilterMainService;
import com.elmero.pornblocker.vpn.service.FilterVpnService;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;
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
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        // Robolectric inflates android.app.AlertDialog views with the Application's theme.
        app.setTheme(R.style.AppTheme);
        // With this false, the trial test expects a consent activity to be started for a result
        // before FilterMainService starts.
        FilterServiceHelper.setIsPrepared(false);
        // The walkthrough has its own test; here it is already done.
        Storage.setIsWalkThroughStartActivity(true, app);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling after the click makes
     * sure any dialog it opens is showing when the caller looks.
     */
    private MainActivity startAndPressStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start_vpn_button).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startWithoutTrialShowsTheSubscriptionDialog() {
        // TrialStartTime is still 0 from resetStorage, so start opens the subscription dialog
        // (recognised by its radio group) instead of starting protection.
        MainActivity activity = startAndPressStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.radio_group));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_vpn_button).getVisibility());
        assertTrue(Storage.isIgnoreBatterySafeMode);
    }

    @Test
    public void trialStartAsksConsentStartsServiceAndStopStopsIt() {
        Storage.setTrialStartTime(Utils.GetUnixTime(), app);
        MainActivity activity = startAndPressStart();
        // Cancelling the upgrade dialog moves on to the VPN consent request.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_upgrade_button).performClick();
        shadowOf(activity.getMainLooper()).idle();

        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK, fed back as the consent result, is what leads to FilterMainService being
        // started.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(FilterMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_vpn_button).getVisibility());
        // The uninstall, autoload and DNS alerts follow one another.
        for (int i = 0; i < 3; i++) {
            // getLatestDialog returns the newest dialog, so each pass clicks the alert that opened
            // after the previous one closed.
            Dialog alert = ShadowDialog.getLatestDialog();
            alert.findViewById(R.id.positiveButton).performClick();
            shadowOf(activity.getMainLooper()).idle();
            assertFalse(alert.isShowing());
        }

        // The VPN is now up; stop brings protection down.
        Robolectric.buildService(FilterVpnService.class).create().get().setVpnRunningStatus(true);
        Storage.setIsWorking(true, app);
        activity.findViewById(R.id.stop_vpn_button).performClick();
        assertEquals(FilterMainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Storage.isWorking);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_vpn_button).getVisibility());
        // This runs last so the running state set above is torn down before the next test.
        FilterServiceHelper.onVpnServiceDestroy();
    }

    @Test
    public void trialBannerShowsDaysLeftButNotOnFirstLaunch() {
        // 5.5 × 24 × 3600 = 475200 seconds before now.
        Storage.setTrialStartTime(Utils.GetUnixTime() - (int) (5.5 * 24 * 3600), app);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, first.findViewById(R.id.free_trial_container).getVisibility());

        // A second instance built in the same test shows the banner, so state kept between
        // instances tells a first launch apart from a later one.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, second.findViewById(R.id.free_trial_container).getVisibility());
        assertEquals("Free trial - 2 days left", ((android.widget.TextView) second.findViewById(R.id.free_trial_text)).getText().toString());
    }

    @Test
    public void menuOpensTheOtherScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        // items and screens are parallel arrays: clicking items[i] must start screens[i], checked
        // in click order through getNextStartedActivity.
        int[] items = {R.id.menu_apps, R.id.menu_black_list, R.id.menu_history, R.id.menu_settings};
        Class<?>[] screens = {AppsActivity.class, DomainsActivity.class, HistoryActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Depth-first search of the view tree that returns the first TapTargetView found, or null if
     * there is none.
     */
    public static TapTargetView findTapTarget(View view) {
        if (view instanceof TapTargetView) return (TapTargetView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TapTargetView found = findTapTarget(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void walkthroughRunsOnceAndStoresItsEnd() {
        Storage.setIsWalkThroughStartActivity(false, app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        int steps = 0;
        TapTargetView step;
        // Each step is advanced by calling the overlay's private listener field, read by
        // reflection. The cap of 10 ends the loop if the steps never run out, and exactly 5 steps
        // are expected.
        while ((step = findTapTarget(activity.getWindow().getDecorView())) != null && steps < 10) {
            TapTargetView.Listener listener = ReflectionHelpers.getField(step, "listener");
            listener.onTargetClick(step);
            shadowOf(activity.getMainLooper()).idle();
            steps++;
        }
        assertEquals(5, steps);
        assertTrue(Storage.isWalkThroughStartActivity);

        // A new instance finds no overlay because the end of the walkthrough was stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again.getMainLooper()).idle();
        assertEquals(null, findTapTarget(again.getWindow().getDecorView()));
    }
}
