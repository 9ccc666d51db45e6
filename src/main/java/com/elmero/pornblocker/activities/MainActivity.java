/*
 * Home screen that turns the VPN-based filter on and off and keeps its buttons and status image in
 * step with whether the VPN is running. A start goes through several steps: the
 * battery-optimization check, then the purchase check with Billing, with the trial or subscription
 * dialogs when the user has not paid, and finally runVpn. Permission screens opened on the way
 * report back through onActivityResult, which continues or resets the flow. Shared state lives in
 * Storage's static fields, which are loaded in onCreate and read again in onResume to show or hide
 * the free-trial banner.
 */
package com.elmero.pornblocker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.accessibilityService.AccessibilityServiceHelper;
import com.elmero.pornblocker.activities.apps.AppsActivity;
import com.elmero.pornblocker.activities.batteryOptimization.BatteryOptimizationHelper;
import com.elmero.pornblocker.activities.billing.Billing;
import com.elmero.pornblocker.activities.deviceAdmin.DeviceAdminHelper;
import com.elmero.pornblocker.activities.dialogs.ShowAlerts;
import com.elmero.pornblocker.activities.domains.DomainsActivity;
import com.elmero.pornblocker.activities.history.HistoryActivity;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.settings.SettingsActivity;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Utils;
import com.elmero.pornblocker.activities.walkthrough.ViewTutorial;
import com.elmero.pornblocker.activities.walkthrough.Walkthrough;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Log tag used for the exceptions this screen swallows.
     */
    String Tag = "PureWeb_Main";

    MaterialButton startButton;
    MaterialButton stopButton;
    ViewTooltip.TooltipView tooltipView;

    // views
    TextView vpnText;
    ImageView vpnImage;
    AVLoadingIndicatorView loader;
    LinearLayout freeTrialContainer;
    TextView freeTrialText;

    /**
     * True only on the very first launch, until a start attempt. While true, onResume keeps the
     * trial banner hidden.
     */
    boolean isFirstLogin = false;

    /**
     * Private preferences used only for the one-time "firstlogin" marker.
     */
    private SharedPreferences prefs = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // starter code
        Storage.LoadOptions(this);
        // The stored working flag is overwritten with the live VPN state, so the views picked at
        // the isWorking check match reality even if the service died while the app was closed.
        Storage.setIsWorking(FilterServiceHelper.vpnRunningStatus(), this);
        // get views
        prefs = getSharedPreferences("com.elmero.pornblocker", MODE_PRIVATE);
        vpnText = findViewById(R.id.VPNText);
        vpnImage = findViewById(R.id.vpn_image);
        startButton = findViewById(R.id.start_vpn_button);
        stopButton = findViewById(R.id.stop_vpn_button);
        loader = findViewById(R.id.VPNlLoader);
        freeTrialContainer = findViewById(R.id.free_trial_container);
        freeTrialText = findViewById(R.id.free_trial_text);

        // setup event listeners
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Start();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stop();
            }
        });
        // Non-animated views on creation, so reopening the app does not replay the on/off
        // animation.
        if(Storage.isWorking){
            setStartedViews(false);
        }else{
            setStopedViews(false);
        }
        // A missing key counts as first login. It is cleared at once, so this branch runs on one
        // launch only.
        if(prefs.getBoolean("firstlogin", true)){
            prefs.edit().putBoolean("firstlogin", false).apply();
            isFirstLogin = true;
        }
        Context context = this;
        // Tapping the trial banner offers an upgrade without starting the VPN afterwards.
        freeTrialContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpgradeTrialWindow(context,false);
            }
        });
    }

    /**
     * Entry point for the start button. Shows the loader first, so every later branch must end in
     * started or stopped views.
     */
    private void Start() {
        if(tooltipView != null){
            tooltipView.close();
        }
        setLoadingViews();
        // The battery check is skipped when the user opted out, when the app is already exempt, or
        // below API 23, where battery-optimization exemptions do not exist.
        if(Storage.isIgnoreBatterySafeMode || BatteryOptimizationHelper.isBatteryOptimizationDisabled(this) || Build.VERSION.SDK_INT < 23){
            StartVpn();
        }else{
            showBatteryOptimizationAlert();
        }
    }

    private void StartVpn() {
        // Any start attempt ends first-login mode, so later resumes may show the trial banner.
        isFirstLogin = false;
        Billing billing = new Billing(this);
        MainActivity ctx = this;
        // Three outcomes. CANCEL means no purchase: an active trial offers the upgrade dialog plus
        // the trial banner, and an expired one forces the subscription window. ERROR shows an
        // alert. Any other result marks the user paid and starts the VPN. The Billing instance is
        // closed after each callback.
        billing.checkPurchased(new Billing.onResult() {
            @Override
            public void isSuccess(int result) {
                if(result == Billing.Result.CANCEL){
                    Storage.setIsPaid(false,ctx);
                    if(Utils.isActiveTrial(Storage.TrialStartTime)){
                        showUpgradeTrialWindow(ctx,true);
                        showTrialContainer(ctx);
                    }else{
                        showSubscriptionWindow(true);
                    }
                }else if(result == Billing.Result.ERROR){
                    showBillingErrorAlert();
                }else{
                    Storage.setIsPaid(true,ctx);
                    hideTrialContainer();
                    runVpn(ctx);
                }
                billing.Close();
            }
        });
    }
    /**
     * Does nothing when the VPN is already running, so repeated start paths cannot launch it
     * twice. The keep-alive work is scheduled only together with a real start.
     */
    private void runVpn(Context ctx){
        if(!FilterServiceHelper.vpnRunningStatus()){
            FilterServiceHelper.changeMainRunningStatus(ctx, true);
            setStartedViews(true);
            // initialize keep-alive worker process
            FilterServiceHelper.initKeepAliveServiceWork(ctx);
        }
    }
    private void showTrialContainer(Context ctx){
        freeTrialContainer.setVisibility(View.VISIBLE);
        // The banner text is derived from the stored trial start time.
        freeTrialText.setText(Utils.getTrialText(Storage.TrialStartTime,ctx));
    }
    private void hideTrialContainer(){
        freeTrialContainer.setVisibility(View.GONE);
    }

    /**
     * The stored flag is cleared and the keep-alive work is stopped even when no VPN is running,
     * so stale state from a dead service is reset too.
     */
    private void Stop(){
        setLoadingViews();
        // change shared preference status
        Storage.setIsWorking(false, this);
        // stop vpn functionality
        if(FilterServiceHelper.vpnRunningStatus()) {
            FilterServiceHelper.changeMainRunningStatus(this, false);
        }
        // stop keep-alive process
        FilterServiceHelper.stopKeepAliveServiceWork(this);
        // View updates here are wrapped so that a failure only gets logged after the service has
        // already been stopped.
        try {
            setStopedViews(true);
        }catch (Exception e){
            Log.i(Tag,e.toString());
        }
    }

    /**
     * With isAnimated true, connection_on is played as a frame animation, so that drawable must be
     * an AnimationDrawable or the cast fails. Otherwise a static drawable is set.
     */
    private void setStartedViews(boolean isAnimated){
        loader.hide();
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        if(isAnimated) {
            vpnImage.setBackgroundResource(R.drawable.connection_on);
            AnimationDrawable frame = (AnimationDrawable) vpnImage.getBackground();
            frame.start();
        }else{
            vpnImage.setBackgroundResource(R.drawable.connection_17);
        }
        vpnText.setText(R.string.protection_enabled);
        vpnText.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of setStartedViews for the stopped state, using connection_off for the animated case.
     */
    private void setStopedViews(boolean isAnimated){
        loader.hide();
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        if(isAnimated) {
            vpnImage.setBackgroundResource(R.drawable.connection_off);
            AnimationDrawable frame = (AnimationDrawable) vpnImage.getBackground();
            frame.start();
        }else{
            vpnImage.setBackgroundResource(R.drawable.connection_2);
        }
        vpnText.setText(R.string.protection_disabled);
        vpnText.setVisibility(View.VISIBLE);
    }

    private void setLoadingViews(){
        stopButton.setVisibility(View.GONE);
        vpnText.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the start button's space in the layout, so the loader
        // does not shift position.
        startButton.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.VISIBLE);
        loader.show();
    }
    private void showBatteryOptimizationAlert(){
        // The intent asks the system to exempt this package from battery optimization. Its result
        // returns as BATTERY_OPTIMIZATION_RESULT in onActivityResult.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        // If Utils.isCallable rejects the intent, or launching it throws, the ignore flag is saved
        // so that later starts skip this check, and the start continues without the exemption.
        if(Utils.isCallable(intent,this)) {
            ShowAlerts.BatteryOptimizationAlert(this, new ShowAlerts.onClickInterface() {
                @Override
                public void onOkClick() {
                    try {
                        startActivityForResult(intent, BatteryOptimizationHelper.BATTERY_OPTIMIZATION_RESULT);
                    }catch (Exception e){
                        Log.i(Tag,e.toString());
                        Storage.setIsIgnoreBatterySafeMode(true,MainActivity.this);
                        StartVpn();
                    }
                }
            });
        }else{
            Storage.setIsIgnoreBatterySafeMode(true,this);
            StartVpn();
        }
    }

    /**
     * The first listener leads to the subscription window. The second continues the trial and
     * starts the VPN only when isStartVpn is true, so a banner tap (false) never starts it.
     */
    private void showUpgradeTrialWindow(Context ctx,boolean isStartVpn){
        ShowAlerts.ShowTrialUpgradeDialog(ctx, new ShowAlerts.onClickInterface() {
            @Override
            public void onOkClick() {
                showSubscriptionWindow(isStartVpn);
            }
        }, new ShowAlerts.onClickInterface() {
            @Override
            public void onOkClick() {
                if(isStartVpn){
                    runVpn(ctx);
                }
            }
        });
    }

    /**
     * A fresh Billing instance listens for purchase updates. On OK it marks the user paid, reports
     * PAID to the server with the stored credentials, and, when isStartVpn is set, re-runs
     * StartVpn, which re-checks the purchase before starting.
     */
    private void showSubscriptionWindow(boolean isStartVpn){
        Billing billing = new Billing(this);
        Context context = this;
        billing.setOnPurchaseUpdate(new Billing.onResult() {
            @Override
            public void isSuccess(int result) {
                if(result == Billing.Result.OK) {
                    hideTrialContainer();
                    Storage.setIsPaid(true, context);
                    if (isStartVpn) {
                        StartVpn();
                    }
                    // The cast requires that the context captured above is this Activity, which
                    // holds here.
                    Api.PayStatus(Storage.Email, Storage.Password, Api.PayStatus.PAID, (Activity) context);
                }
                billing.Close();
            }
        });
        billing.showSubscriptionAlert(this,this);
        // A start attempt left the loader showing, so it is replaced by stopped views while the
        // user decides.
        if(isStartVpn) {
            setStopedViews(false);
        }
    }

    /**
     * Used when the purchase check fails. Resets the loader to stopped views.
     */
    private void showBillingErrorAlert(){
        ShowAlerts.SubscribeError(this);
        setStopedViews(false);
    }

    /**
     * First of three chained explanation dialogs after VPN permission is granted: uninstall, then
     * autoload, then DNS. Each OK opens the next one.
     */
    private void showUninstallAlert(){
        // show alert message
        ShowAlerts.UninstallAlert(this, new ShowAlerts.onClickInterface() {
            @Override
            public void onOkClick() {
                showAutoloadAlert();
            }
        });
    }

    private void showAutoloadAlert(){
        // activate on startup
        ShowAlerts.AutoloadAlert(this, new ShowAlerts.onClickInterface() {
            @Override
            public void onOkClick() {
                showDnsAlert();
            }
        });
    }

    /**
     * Last dialog in the chain, so its OK handler has nothing to continue.
     */
    private void showDnsAlert(){
        // show explanation about dns changes
        ShowAlerts.DnsAlert(this, new ShowAlerts.onClickInterface() {
            @Override
            public void onOkClick() {

            }
        });
    }

    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // activity handlers
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The answer to the VPN permission prompt. On refusal the prepared flag is reset, so the
        // next start prompts again.
        if(requestCode == FilterServiceHelper.START_VPN_SERVICE_REQUEST_CODE){
            // On approval the explanation chain starts and the VPN is started. The early return
            // skips the superclass handler for this request code.
            if (resultCode == RESULT_OK) {
                showUninstallAlert();
                FilterServiceHelper.changeMainRunningStatus(this, true);
            }else{
                FilterServiceHelper.setIsPrepared(false);
                setStopedViews(true);
            }
            return;
        }else if(requestCode == DeviceAdminHelper.DEVICE_ADMIN_RESULT){
            if (resultCode == RESULT_OK) {
                StartVpn();
            }else{
                setStopedViews(false);
            }
        }else if(requestCode == BatteryOptimizationHelper.BATTERY_OPTIMIZATION_RESULT){
            if (resultCode == RESULT_OK) {
                StartVpn();
            }else{
                setStopedViews(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are taken by position, so indices 0 to 3 must match the item order in
        // main_menu: apps, domains, history, settings.
        menu.clear();
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem apps = menu.getItem(0);
        MenuItem domains = menu.getItem(1);
        MenuItem history = menu.getItem(2);
        MenuItem settings = menu.getItem(3);
        Context ctx = this;

        // Each item opens its screen in a new task and returns true to mark the click as handled.
        apps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ctx, AppsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ctx, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
        domains.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ctx, DomainsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
        history.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ctx, HistoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
        // Started from here because the walkthrough targets menu item views, which exist only once
        // the menu has been inflated.
        startWalkthrough();
        return super.onCreateOptionsMenu(menu);
    }
    // walkthrough
    private void startWalkthrough(){
        // Runs once: the flag is saved only when the walkthrough ends, so an interrupted
        // walkthrough is shown again next time.
        if (Storage.isWalkThroughStartActivity) {
            return;
        }
        Activity activity = this;
        // The post defers the lookups until the menu views are laid out, because findViewById
        // would find no menu views before then.
        new Handler().post(new Runnable() { // wait for view to create
            @Override
            public void run() {
                ArrayList<ViewTutorial> tutorials = new ArrayList<>();
                tutorials.add(new ViewTutorial(startButton,getResources().getString(R.string.spotlight_start_button_title),getResources().getString(R.string.spotlight_start_button_description),80));
                tutorials.add(new ViewTutorial(findViewById(R.id.menu_black_list),getResources().getString(R.string.spotlight_whitelist_title),getResources().getString(R.string.spotlight_whitelist_description),30));
                tutorials.add(new ViewTutorial(findViewById(R.id.menu_history),getResources().getString(R.string.spotlight_history_title),getResources().getString(R.string.spotlight_history_description),30));
                tutorials.add(new ViewTutorial(findViewById(R.id.menu_apps),getResources().getString(R.string.spotlight_app_blocker_title),getResources().getString(R.string.spotlight_app_blocker_description),30));
                tutorials.add(new ViewTutorial(findViewById(R.id.menu_settings),getResources().getString(R.string.spotlight_start_settings_title),getResources().getString(R.string.spotlight_start_settings_description),30));
                Walkthrough walkthrough = new Walkthrough(tutorials,activity);
                // Finishing the walkthrough also marks the protect tooltip as shown, so it is not
                // offered separately.
                walkthrough.setOnEndListener(new Walkthrough.onEndListener() {
                    @Override
                    public void onEnd() {
                        Storage.setIsWalkThroughStartActivity(true,activity);
                        Storage.setIsProtectTooltipShowed(true,activity);
                    }
                });
                walkthrough.start();
            }
        });
    }

    @Override
    public void onResume() {
        // Tells the accessibility helper that this screen is in front. onStop clears the flag
        // again.
        AccessibilityServiceHelper.setInStartMenu(true);
        // The trial banner appears only while the trial is active, the user has not paid, and it
        // is not the first launch. In every other case it is hidden.
        if(Utils.isActiveTrial(Storage.TrialStartTime) && !Storage.isPaid && !isFirstLogin){
            showTrialContainer(this);
        }else{
            hideTrialContainer();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        AccessibilityServiceHelper.setInStartMenu(false);
        super.onStop();
    }
}
