/*
 * Runs the main screen that turns protection on and off and shows how many trial days are left.
 * The start and stop buttons and the status text follow the stored enabled flag and the running
 * state of the VpnController. requestPermissions walks through a chain of steps: the
 * battery-optimization exemption, then the notification permission on Android 13+, then VPN
 * consent. When a system screen returns OK, onActivityResult calls requestPermissions again, and
 * once every step passes it runs the license check. The controller's state listener is set in
 * onCreate and cleared in onDestroy, and the helper's appVisible flag is TRUE from onResume until
 * onStop. The options menu opens the apps, domains, history and settings screens.
 */
package com.elmero.pornblocker.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultRegistry$a;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.services.accessibilityService.FirewallAccessibilityService;
import com.elmero.pornblocker.services.vpn.service.VpnController;
import com.elmero.pornblocker.ui.apps.AppsActivity;
import com.elmero.pornblocker.ui.domains.DomainsActivity;
import com.elmero.pornblocker.ui.history.HistoryActivity;
import com.elmero.pornblocker.ui.settings.SettingsActivity;

import accessibility.AccessibilityHelper;

import actions.BatteryOptimizationAction;

import callbacks.DismissAction;

import dialogs.AlertHelper;
import dialogs.UpgradeDialogShowListener;

import mainscreen.FreeTrialClickListener;
import mainscreen.LicenseCheckCallback;
import mainscreen.MainActivityCallback;
import mainscreen.PremiumPromptTask;
import mainscreen.StartVpnClickListener;
import mainscreen.StopVpnClickListener;
import mainscreen.VpnStartCallback;

import power.BatteryOptimization;

import premium.PremiumHelper;

import storage.AppStorage;

import tasks.LicenseCheckTask;
import tasks.VpnStartTask;
import tasks.VpnStateListener;

import util.TimeUtils;

public class MainActivity extends AppCompatActivity {

    //Logging
    public String logTag = "PureWeb_Main";

    //Android elements
    public TextView statusText;
    /**
     * At most one of the start and stop buttons is shown at a time, switched by showEnabledState
     * and showDisabledState.
     */
    public MaterialButton startVpnButton;
    public MaterialButton stopVpnButton;
    public LottieAnimationView vpnAnimation;
    public TextView freeTrialText;
    public LinearLayout freeTrialContainer;

    //State
    public boolean skipTrialPrompt = false;
    /**
     * Stays null until onCreate assigns it, so nothing may read it before then.
     */
    public SharedPreferences prefs = null;

    //Indicates whether we ask user for Notification permissions, prevents constant asking
    public boolean notificationPermissionAsked = false;
    //Permission callback
    public final ActivityResultRegistry$a permissionLauncher = (ActivityResultRegistry$a) s.d(
            "activity_rq#" + r.getAndIncrement(), this, new c.c_2(), new MainActivityCallback(this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("com.elmero.pornblocker", MODE_PRIVATE);

        //Get all GUI elements references
        statusText = findViewById(R.id.VPNText);
        vpnAnimation = findViewById(R.id.vpn_animation);
        startVpnButton = findViewById(R.id.start_vpn_button);
        stopVpnButton = findViewById(R.id.stop_vpn_button);
        freeTrialContainer = findViewById(R.id.free_trial_container);
        freeTrialText = findViewById(R.id.free_trial_text);

        //Set click listeners
        startVpnButton.setOnClickListener(new StartVpnClickListener(this));
        stopVpnButton.setOnClickListener(new StopVpnClickListener(this));
        // Both buttons start hidden. Stop is GONE and start is INVISIBLE, so start keeps its
        // space. The state check below reveals one of them.
        stopVpnButton.setVisibility(View.GONE);
        startVpnButton.setVisibility(View.INVISIBLE);

        // While the accessibility service's VPN timer runs, onCreate leaves both buttons hidden.
        // Otherwise protection counts as on only if storage and the controller agree, e.g. stored
        // enabled but not running shows the disabled state.
        if (!FirewallAccessibilityService.vpnTimerStarted) {
            if (AppStorage.getInstance(getApplicationContext()).vpnEnabled &&
                    VpnController.getInstance().isRunning()) {
                showEnabledState();
                // Jumps the animation straight to its final frame, so the screen opens already in
                // the enabled pose instead of playing the animation.
                vpnAnimation.setProgress(1.0f);
            } else {
                showDisabledState();
                vpnAnimation.setProgress(0.0f);
            }
        }

        // Replaces whatever listener an earlier instance installed. onDestroy resets it to null.
        VpnController.getInstance().stateListener = new VpnStateListener(this, 11);

        // First login, the free trial text is not shown
        if (prefs.getBoolean("firstlogin", true)) {
            // The flag is written at once, so only the very first onCreate sets skipTrialPrompt.
            // It stays true until requestPermissions reaches the license check.
            prefs.edit().putBoolean("firstlogin", false).apply();
            skipTrialPrompt = true;
        }

        freeTrialContainer.setOnClickListener(new FreeTrialClickListener(this, this));
    }

    /**
     * Builds the upgrade dialog from a custom header layout and a body layout.
     * UpgradeDialogShowListener receives the dialog and a callback tied to this activity, and runs
     * when the dialog is displayed.
     */
    public final void showUpgradeDialog(Context context) {
        MainActivityCallback listener = new MainActivityCallback(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //Set the dialog header
        @SuppressLint("InflateParams") View titleView = View.inflate(context, R.layout.upgrade_subscription_dialog_header, null);
        builder.setCustomTitle(titleView);

        //Set the dialog content layout
        builder.setView(R.layout.upgrade_subscription_dialog);

        AlertDialog alertDialog = builder.create();

        //Events on "Show"
        alertDialog.setOnShowListener(new UpgradeDialogShowListener(alertDialog, listener));
        alertDialog.show();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first stops the items from doubling each time the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        
        // Captured for the anonymous listeners, where "this" would mean the listener instead of
        // the activity.
        Context context = this;
        // Items are taken by position, so main_menu must list apps, domains, history and settings
        // in exactly this order. Reordering the XML would open the wrong screens.
        MenuItem appsTabMenuItem = menu.getItem(0);
        MenuItem domainsTabMenuItem = menu.getItem(1);
        MenuItem historyTabMenuItem = menu.getItem(2);
        MenuItem settingsTabMenuItem = menu.getItem(3);

        //Set apps menu item click event
        appsTabMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(context, AppsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        //Set settings menu item click event
        settingsTabMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        //Set domains menu item click event
        domainsTabMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(context, DomainsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        //Set history menu item click event
        historyTabMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(context, HistoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        // The premium prompt is queued on the main thread, so it runs after menu creation returns.
        // It is posted on every menu build until storage records mainPromptShown.
        if(!AppStorage.getInstance(getApplicationContext()).mainPromptShown)
        {
            Handler handler = new Handler();
            handler.post(new PremiumPromptTask(this, context, this));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onResume() {

        super.onResume();

        try {
            // Set back to FALSE in onStop, so the helper sees the app as visible only while it is
            // resumed.
            AccessibilityHelper.getInstance(this).appVisible = Boolean.TRUE;

            //Don't show trial message if license is valid
            if (TimeUtils.isTrialActive(AppStorage.getInstance(getApplicationContext()).trialStartTime) && !AppStorage.getInstance(getApplicationContext()).isLicenseValid() && !skipTrialPrompt) {
                // The banner appears only when all three hold: the trial is still active, no
                // license is valid, and this is not the first launch. For example, a licensed user
                // inside the trial week sees no banner.
                showFreeTrialText(this);
            } else {
                hideFreeTrial();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK the chain restarts from the top. Each step already satisfied is skipped by its own
        // check.
        if (requestCode == 1115) {
            if (resultCode == RESULT_OK) {
                requestPermissions();
            }
        }

        //Code means user allowed adding the VPN profile
        if(requestCode == 2011){
            // After consent, VpnService.prepare returns null, so the repeated call moves on to the
            // license check. Any result other than OK ends the chain here.
            if(resultCode == RESULT_OK){
                requestPermissions();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onStop() {
        // The counterpart of the TRUE set in onResume.
        AccessibilityHelper.getInstance(this).appVisible = Boolean.FALSE;

        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The listener set in onCreate holds this activity.
        VpnController.getInstance().stateListener = null;

        super.onDestroy();
    }

    /**
     * Move users through the permissions. At the end he will get the intent to allow or disallow VPN.
     */
    public final void requestPermissions() {

        /**
         * Request ignore battery permissions for safe mode
         */
        if (BatteryOptimization.shouldRequest(this)) {
            // The package: URI points the system exemption screen at this app.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));

            // If no activity can handle the exemption intent, the step is saved as skipped under
            // isignorebatterysafemode and the method calls itself again. That recursion depends on
            // BatteryOptimization.shouldRequest returning false on the next pass.
            if(getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY).size()>0) {
                // The chain pauses here until the user acts on the alert. The confirm action
                // receives the prepared intent, and cancel uses the shared DismissAction instance.
                BatteryOptimizationAction okAct = new BatteryOptimizationAction(this, intent, this, 5);
                DismissAction cancelAct = DismissAction.INSTANCE;
                AlertHelper.show(this, getString(R.string.battery_optimization_alert_title),
                        getString(R.string.battery_optimization_alert_description),
                        R.drawable.ic_battery_charging_full_light_grey_24dp,
                        getText(R.string.turn_off).toString(),
                        okAct,
                        cancelAct);
                return;
            } else{
                AppStorage settings = AppStorage.getInstance(getApplicationContext());
                settings.ignoreBatterySafeMode = true;
                settings.saveBoolean("isignorebatterysafemode", settings.ignoreBatterySafeMode);
                requestPermissions();
                return;
            }
        }

        // This step applies only from Android 13 (TIRAMISU), where POST_NOTIFICATIONS is a runtime
        // permission. It is skipped once notificationPermissionAsked is true or the permission is
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!notificationPermissionAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                //File a permissions request to user
                permissionLauncher.e();
                return;
            }
        }

        //Request user's consent
        if (VpnService.prepare(this) != null) {
            //Set up a callback
            startActivityForResult(VpnService.prepare(this), 2011);
        } else {
            // Reaching here means every earlier step passed and VPN consent exists. The trial
            // banner is allowed again from the next onResume.
            skipTrialPrompt = false;

            PremiumHelper premiumHelper = new PremiumHelper(this);
            LicenseCheckCallback handler = new LicenseCheckCallback(this, this, premiumHelper);
            // PremiumHelper runs a LicenseCheckTask, and LicenseCheckCallback handles its outcome
            // for this activity.
            premiumHelper.start(new LicenseCheckTask(premiumHelper, handler, 6));
        }
    }

    /**
     * Start becomes GONE rather than INVISIBLE, so the stop button can take its place.
     * showDisabledState does the reverse.
     */
    public final void showEnabledState() {

        startVpnButton.setVisibility(View.GONE);
        stopVpnButton.setVisibility(View.VISIBLE);
        statusText.setText(R.string.protection_enabled);
        statusText.setVisibility(View.VISIBLE);
    }

    public final void showDisabledState() {

        startVpnButton.setVisibility(View.VISIBLE);
        stopVpnButton.setVisibility(View.GONE);
        statusText.setText(R.string.protection_disabled);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * The result of VpnStartTask reaches a VpnStartCallback that carries showDialog unchanged.
     * runOnUiThread runs the task at once when already on the UI thread, and posts it otherwise.
     */
    public final void startVpn(boolean showDialog)
    {
        PremiumHelper premiumHelper = new PremiumHelper(this);
        premiumHelper.callback = new VpnStartCallback(this, this, showDialog, this, premiumHelper);
        runOnUiThread(new VpnStartTask(premiumHelper, this, 5));
    }

    public final void showFreeTrialText(Context context) {
        freeTrialContainer.setVisibility(View.VISIBLE);

        // The trial ends at start + 604800 seconds (7 days), and the remaining seconds are
        // converted to days and rounded up. For example, 1.5 days left shows 2 and 0.2 days shows
        // 1.
        int daysLeft = (int) Math.ceil((AppStorage.getInstance(getApplicationContext()).trialStartTime + 7 * 24 * 60 * 60 - TimeUtils.currentTimeSeconds()) / 60.0 / 60.0 / 24.0);

        String freeTrial = context.getString(R.string.free_trial);
        // Only a count above 1 takes the plural, so 1 and 0 use the singular string.
        String days = context.getString(daysLeft > 1 ? R.string.days : R.string.day);
        String left = context.getString(R.string.left);
        freeTrialText.setText(freeTrial + " - " + daysLeft + " " + days + " " + left);
    }

    public final void hideFreeTrial() {
        freeTrialContainer.setVisibility(View.GONE);
    }
}
