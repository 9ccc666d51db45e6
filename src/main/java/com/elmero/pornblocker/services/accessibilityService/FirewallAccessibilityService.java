/*
 * Runs as an Android accessibility service that watches window changes, content changes and clicks
 * in other apps, and calls blockWindow on a shared WindowBlocker when a package or visible text
 * matches, usually also recording a BlockEvent in AppSettings. onServiceConnected must run first:
 * it sets the static instance, fetches the WindowBlocker singleton that every event branch reads,
 * starts or attaches the VPN controller and registers a package-added receiver. Each event branch
 * skips this app's own package and the temporarily allowed package held on the blocker.
 * scheduleAppCheck decides, for a newly installed package, whether to block it at once or queue a
 * delayed check job keyed by its name. onDestroy undoes the receiver and listener set-up and may
 * restart the VPN.
 */
package com.elmero.pornblocker.services.accessibilityService;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.work.Data;

import com.elmero.pornblocker.services.vpn.service.FilterStarterService;
import com.elmero.pornblocker.services.vpn.service.VpnController;
import com.elmero.pornblocker.ui.MainActivity;
import com.elmero.pornblocker.ui.apps.AppBlockRegistry;
import com.elmero.pornblocker.ui.apps.onNewAppCheckJob;

import settings.AppSettings;
import blocking.AccessibilityNodeScanner;
import blocking.ContentMatchers;
import blocking.FilterTimerTask;
import blocking.ServiceCallback;
import blocking.WindowBlocker;

import h1.k_2;

import installs.InstallAppsManager;
import installs.InstallAppsReceiver;

import i1.j_2;

import notifications.NotificationChannelHelper;

import reporting.ErrorReporter;

import model.BlockedAppEntry;
import model.BlockedHostEntry;

import util.TimeUtils;

import events.BlockEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import q1.o_2;

/**
 * One live instance is expected: onServiceConnected publishes it in the static instance field and
 * onDestroy clears it, so other code can reach the connected service while it runs.
 */
public class FirewallAccessibilityService extends AccessibilityService {
    public String logTag = "Brightlane_Accessibility";
    /**
     * Shared singleton taken from WindowBlocker.getInstance in onServiceConnected; every event
     * branch dereferences it, so events arriving before connection would throw.
     */
    public WindowBlocker blocker;
    /**
     * Created in onServiceConnected and torn down and nulled in onDestroy; its receiver field
     * holds the package-added receiver registered with this service.
     */
    public InstallAppsManager installAppsManager;
    public static FirewallAccessibilityService instance = null;
    /**
     * Set to true once a FilterTimerTask has been scheduled in onServiceConnected; nothing in this
     * class sets it back.
     */
    public static Boolean vpnTimerStarted = false;

    public final boolean isBrowserPackage(Context context, String packageName) {
        boolean browsersEnabled = false;
        List<BlockedHostEntry> list = AppSettings.getInstance(context.getApplicationContext()).blockedCategories;
        // Scans every entry rather than stopping at the first hit; a duplicated category gives the
        // same result.
        for (BlockedHostEntry entry : list) {
            if (entry.category.equals("Browsers")) {
                browsersEnabled = true;
            }
        }
        if (!browsersEnabled) {
            return false;
        }
        List<BlockedAppEntry> list2 = AppBlockRegistry.blockedApps;
        List<String> list3 = new ArrayList();
        boolean isBrowser = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos;
            // MATCH_ALL on API 23 and later widens the query so non-default handlers are also
            // listed; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            } else {
                resolveInfos = pm.queryIntentActivities(intent, 0);
            }
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                    isBrowser = true;
                    break;
                }
            }
        } catch(Exception ex){
            Log.i(AppBlockRegistry.logTag, ex.toString());
        }
        return isBrowser;
    }

    /**
     * Handles a package-install intent whose data is a package URI: the scheme-specific part of
     * package:com.example.app is com.example.app. With both blockNewApps and strictMode set the
     * app is blocked at once; otherwise a browser is blocked at once and any other app gets a
     * queued check job carrying its name under the key "app". A null intent data or any other
     * failure is only logged.
     */
    public final void scheduleAppCheck(Intent intent, Context context, boolean firstCall){
        try {
            String packageName =  intent.getData().getSchemeSpecificPart();
            if (AppSettings.getInstance(context.getApplicationContext()).blockNewApps && AppSettings.getInstance(context.getApplicationContext()).strictMode) {
                AppBlockRegistry.blockApp(packageName, context);
            } else {
                if (isBrowserPackage(context, packageName)){
                    AppBlockRegistry.blockApp(packageName, context);
                } else {
                    try {
                        Map<String, Object> map = new HashMap();
                        map.put("app", packageName);
                        Data inputData = new Data(map);
                        Data.toByteArrayInternal(inputData);
                        h1.b_2.a_2 constraintsBuilder = new h1.b_2.a_2();
                        h1.b_2 constraints = new h1.b_2(constraintsBuilder);
                        k_2.a_2 onTimeDownloadBuilder = new k_2.a_2(onNewAppCheckJob.class);
                        o_2 workSpec = onTimeDownloadBuilder.b;
                        workSpec.e = inputData;
                        workSpec.j = constraints;
                        // Only the first call delays the job by one second; later calls leave the
                        // delay as the builder set it.
                        if (firstCall) {
                            workSpec.g = TimeUnit.SECONDS.toMillis(1L);
                            // Guards against now plus the delay overflowing a long; the thrown
                            // exception is caught below and logged, so no job is queued.
                            if (Long.MAX_VALUE - System.currentTimeMillis() <= onTimeDownloadBuilder.b.g) {
                                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
                            }
                        }
                        k_2 onTimeDownloadRequest = (k_2) onTimeDownloadBuilder.a();
                        j_2 workManager = j_2.c(context);
                        // Naming the job work_ plus the package ties it to that package, so
                        // repeated installs of the same package use the same name.
                        String workerName = "work_" + packageName;
                        Objects.requireNonNull(workManager);
                        workManager.b(workerName, Collections.singletonList(onTimeDownloadRequest));
                    } catch (Exception ex) {
                        Log.i(logTag, ex.toString());
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(logTag, ex.toString());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    	// Events with no package are ignored, and so are package names without a dot.
    	if (event.getPackageName() == null) return;
        String currentPackageName = event.getPackageName().toString();
    	if (!currentPackageName.contains(".")) return;
        // Window changes decide app blocking by package; the content, long-click and click
        // branches below match visible text instead.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            WindowBlocker windowBlocker = this.blocker;
            String allowedPackage = windowBlocker.allowedPackage;
            // An allowed app stays allowed until ten seconds after the user has left it
            if (allowedPackage != null && !allowedPackage.equals("") && !currentPackageName.equals(windowBlocker.context.getPackageName())) {
                // With allowedPackage com.a.b and allowedUntil 0, a switch to com.c.d at time 100
                // sets the deadline to 110; returning to com.a.b at 105 resets it to 0; a com.c.d
                // window at 115 finds 110 passed and drops the allowance. A switch while a
                // deadline is still pending matches no branch and keeps it.
                if (!currentPackageName.equals(windowBlocker.allowedPackage) && windowBlocker.allowedUntil == 0) {
                    windowBlocker.allowedUntil = TimeUtils.now() + 10;
                } else if (currentPackageName.equals(windowBlocker.allowedPackage) && windowBlocker.allowedUntil > TimeUtils.now()) {
                    windowBlocker.allowedUntil = 0;
                } else if (!currentPackageName.equals(windowBlocker.allowedPackage) && windowBlocker.allowedUntil < TimeUtils.now()) {
                    windowBlocker.allowedUntil = 0;
                    windowBlocker.allowedPackage = "";
                }
            }
            // lastWindowPackage stops repeated window events from the same package from rescanning
            // the block list; it is updated before the check, so a blocked app is checked again
            // only after another package's window has come up in between.
            if (!currentPackageName.equals(windowBlocker.allowedPackage) && !currentPackageName.equals(windowBlocker.context.getPackageName())
                    && !windowBlocker.isSuspended() && !windowBlocker.lastWindowPackage.equals(currentPackageName)) {
                windowBlocker.lastWindowPackage = currentPackageName;
                ContentMatchers.AppMatcher appMatcher = windowBlocker.matchers.appMatcher;
                Objects.requireNonNull(appMatcher);
                boolean blocked = false;
                try {
                    // Compares against the blockedApps list stored in AppSettings, not
                    // AppBlockRegistry.blockedApps; an exception while reading it leaves blocked
                    // false, so the window is allowed.
                    for (BlockedAppEntry entry : AppSettings.getInstance(appMatcher.context.getApplicationContext()).blockedApps) {
                        if (entry.packageName.equals(currentPackageName)) {
                            blocked = true;
                            break;
                        }
                    }
                } catch (Exception e) {}
                if (blocked) {
                    if (!windowBlocker.suppressReports) {
                        // Type 1 is used for package-based blocks; text matches from keywords
                        // record type 2.
                        AppSettings.getInstance(windowBlocker.context).addBlockEvent(new BlockEvent(currentPackageName, "host", "title", 1));
                    }
                    Log.i("Brightlane_AccessibilityServiceHelper", "block window");
                    windowBlocker.blockWindow(currentPackageName);
                } else {
                    windowBlocker.packageLists.launcherPackages.contains(currentPackageName);
                }
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            WindowBlocker windowBlocker = this.blocker;
            String allowedPackage = windowBlocker.allowedPackage;
            // A content change in the allowed app before its deadline cancels the countdown, so an
            // app that keeps updating on screen stays allowed.
            if (allowedPackage != null && !allowedPackage.equals("") && windowBlocker.allowedUntil != 0
                    && !currentPackageName.equals(windowBlocker.context.getPackageName()) && currentPackageName.equals(windowBlocker.allowedPackage)
                    && windowBlocker.allowedUntil > TimeUtils.now()) {
                windowBlocker.allowedUntil = 0;
            }
            String packageName = event.getPackageName().toString();
            if (!packageName.equals(windowBlocker.allowedPackage) && !packageName.equals(windowBlocker.context.getPackageName()) && !windowBlocker.isSuspended()) {
                boolean isBrowser = windowBlocker.packageLists.browserPackages.contains(packageName);
                boolean isLauncher = windowBlocker.packageLists.launcherPackages.contains(packageName);
                // With the browser filter on, browsers and every non-launcher app have their text
                // collected, but only browsers are then matched below.
                if (AppSettings.getInstance(windowBlocker.context).browserFilterEnabled && (isBrowser || !isLauncher)) {
                    try {
                        AccessibilityNodeInfo source = event.getSource();
                        if (source != null) {
                            ArrayList<CharSequence> texts = new ArrayList<>();
                            AccessibilityNodeScanner.collectText(source, texts);
                            if (isBrowser) {
                                String match;
                                // For this package only the two fixed keyword terms are searched
                                // in the space-joined text; a hit sets match to this app's own
                                // package name, which serves only as a non-null marker.
                                if (packageName.equals("com.android.vending")) {
                                    // The store is only checked for its two fixed terms
                                    ContentMatchers.KeywordMatcher keywordMatcher = windowBlocker.matchers.keywordMatcher;
                                    String joined = TextUtils.join(" ", texts);
                                    boolean enabled = keywordMatcher.isEnabled();
                                    match = null;
                                    if (enabled && (joined.contains(keywordMatcher.primaryTerm) || joined.contains(keywordMatcher.secondaryTerm))) {
                                        match = keywordMatcher.context.getPackageName();
                                    }
                                } else {
                                    match = windowBlocker.matchers.keywordMatcher.match(texts);
                                }
                                // markBlocked runs before the event is recorded and the window is
                                // blocked.
                                if (match != null) {
                                    windowBlocker.markBlocked(packageName);
                                    if (!windowBlocker.suppressReports) {
                                        AppSettings.getInstance(windowBlocker.context).addBlockEvent(new BlockEvent(packageName, "host", "title", 2));
                                    }
                                    windowBlocker.blockWindow(packageName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e);
                        Log.i("Brightlane_AccessibilityServiceHelper", "on Opened: " + e.toString());
                    }
                }
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
            WindowBlocker windowBlocker = this.blocker;
            Objects.requireNonNull(windowBlocker);
            try {
                String packageName = event.getPackageName().toString();
                // Long clicks are inspected only outside the allowed and own packages, when the
                // event carries text and either the keyword matcher is on or the app matcher is on
                // and the package is a launcher.
                if (!packageName.equals(windowBlocker.allowedPackage) && !packageName.equals(windowBlocker.context.getPackageName()) && event.getText() != null
                        && (windowBlocker.matchers.keywordMatcher.isEnabled()
                        || windowBlocker.matchers.appMatcher.isEnabled() && windowBlocker.packageLists.launcherPackages.contains(packageName))) {
                    AccessibilityNodeInfo source = event.getSource();
                    CharSequence contentDescription = event.getContentDescription();
                    // The node tree is preferred; the content description is used only when there
                    // is no source node.
                    if (source != null || contentDescription != null) {
                        ArrayList<CharSequence> texts = new ArrayList<>();
                        if (source != null) {
                            AccessibilityNodeScanner.collectText(source, texts);
                        } else if (contentDescription != null) {
                            texts.add(contentDescription);
                        }
                        boolean blocked = false;
                        if (windowBlocker.matchers.keywordMatcher.isEnabled()) {
                            String match = windowBlocker.matchers.keywordMatcher.match(texts);
                            if (match != null) {
                                // Here the recorded event carries the matched string rather than
                                // the package name, and it is recorded even when suppressReports
                                // is set.
                                AppSettings.getInstance(windowBlocker.context).addBlockEvent(new BlockEvent(match, "host", "title", 2));
                                blocked = true;
                            }
                        }
                        if (blocked) {
                            windowBlocker.blockWindow(packageName);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
                Log.i("Brightlane_AccessibilityServiceHelper", "on Long Click:" + e.toString());
            }
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED) {
            WindowBlocker windowBlocker = this.blocker;
            Objects.requireNonNull(windowBlocker);
            try {
                String packageName = event.getPackageName().toString();
                // Clicks are checked in browsers when the keyword matcher is on, or in launchers
                // when the app matcher is on; if a package passes the browser test, the browser
                // check below is the one used.
                if (!packageName.equals(windowBlocker.allowedPackage) && !packageName.equals(windowBlocker.context.getPackageName()) && event.getText() != null
                        && (windowBlocker.matchers.keywordMatcher.isEnabled() && windowBlocker.packageLists.browserPackages.contains(packageName)
                        || windowBlocker.matchers.appMatcher.isEnabled() && windowBlocker.packageLists.launcherPackages.contains(packageName))) {
                    AccessibilityNodeInfo source = event.getSource();
                    ArrayList<CharSequence> texts = new ArrayList<>();
                    if (source != null) {
                        AccessibilityNodeScanner.collectText(source, texts);
                    } else if (event.getText() != null && event.getText().toString().length() > 1) {
                        String text = event.getText().toString();
                        // The event text is a list rendered as "[...]"; keep only its content
                        if (text.substring(0, 1).equals("[") && text.contains("]")) {
                            String rest = text.substring(text.indexOf("[") + 1);
                            text = rest.substring(0, rest.indexOf("]"));
                        }
                        texts.add(text);
                    }
                    if (texts.size() != 0) {
                        boolean blocked = false;
                        if (windowBlocker.matchers.keywordMatcher.isEnabled() && windowBlocker.packageLists.browserPackages.contains(packageName)) {
                            if (windowBlocker.matchers.keywordMatcher.match(texts) != null) {
                                windowBlocker.markBlocked(packageName);
                                AppSettings.getInstance(windowBlocker.context).addBlockEvent(new BlockEvent(packageName, "host", "title", 2));
                                blocked = true;
                            }
                        } else {
                            // The app matcher's result is treated as a package name: if it equals
                            // the allowed package the method returns with nothing blocked,
                            // otherwise that package, not the clicked launcher, is the one
                            // recorded and blocked.
                            String match = windowBlocker.matchers.appMatcher.match(texts);
                            if (match != null) {
                                if (match.equals(windowBlocker.allowedPackage)) {
                                    return;
                                }
                                AppSettings.getInstance(windowBlocker.context).addBlockEvent(new BlockEvent(match, "host", "title", 1));
                                packageName = match;
                                blocked = true;
                            }
                        }
                        if (blocked) {
                            windowBlocker.blockWindow(packageName);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
                Log.i("Brightlane_AccessibilityServiceHelper", "on Click: " + e.toString());
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered so it stops getting package-added broadcasts; an unregister
        // failure is only logged and the field is still cleared.
        if (this.installAppsManager != null) {
            InstallAppsReceiver receiver = this.installAppsManager.receiver;
            if (receiver != null) {
                try {
                    unregisterReceiver(receiver);
                } catch (Exception ex) {
                    Log.i("Brightlane_InstallAppsReceiver", ex.toString());
                }
                this.installAppsManager.receiver = null;
            }
            this.installAppsManager.unregister(this);
            this.installAppsManager = null;
        }

        // Clearing the listener and detaching stops the VPN controller calling back into this
        // service after it is gone.
        VpnController.getInstance().listener = null;
        VpnController.getInstance().detach();

        instance = null;
        // If the VPN filter is enabled but not running, it is started again from here before the
        // service ends.
        if (AppSettings.getInstance(getApplicationContext()).isVpnEnabled() && !VpnController.getInstance().isRunning()) {
            VpnController.getInstance().start(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected() {
        Log.i(logTag, "On AccessibilityService Connected");
        instance = this;
        List<BlockedAppEntry> list = AppBlockRegistry.blockedApps;
        // Copies the stored app-block setting into the registry's static flag each time the
        // service connects.
        AppBlockRegistry.appBlockEnabled = AppSettings.getInstance(getApplicationContext()).isAppBlockEnabled();
        this.blocker = WindowBlocker.getInstance(getApplicationContext());
        // Gives the blocker a reference back to this connected service.
        this.blocker.service = this;
        // The flag is cleared before the activity starts so the main screen opens once per
        // request; NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
        // brings an existing main activity to the front.
        if (this.blocker.openMainOnConnect) {
            this.blocker.openMainOnConnect = false;
            Intent intent = null;
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // With the VPN enabled it is started if stopped; if already running and
        // FilterStarterService has an instance, the controller is attached to this service and a
        // FilterTimerTask runs once after 1000 ms.
        if (AppSettings.getInstance(getApplicationContext()).isVpnEnabled() && !VpnController.getInstance().isRunning()) {
            VpnController.getInstance().start(instance);
        } else if (AppSettings.getInstance(getApplicationContext()).isVpnEnabled() && VpnController.getInstance().isRunning()) {
            if (FilterStarterService.instance != null) {
                VpnController.getInstance().attach(instance);

                Timer timer = new Timer();
                vpnTimerStarted = true;
                timer.schedule(new FilterTimerTask(), 1000);
            }
        }

        // The manager must exist before the receiver is built from it, and registerReceiver uses
        // the receiver stored on the manager so onDestroy can unregister that same object.
        this.installAppsManager = new InstallAppsManager();
        this.installAppsManager.register(this, new ServiceCallback(this));

        InstallAppsManager installAppsManager = this.installAppsManager;
        NotificationChannelHelper notificationChannelHelper =
                new NotificationChannelHelper(this, 10);
        installAppsManager.receiver = new InstallAppsReceiver(installAppsManager, notificationChannelHelper);
        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a package: URI, so the filter needs the package data scheme for
        // ACTION_PACKAGE_ADDED to match.
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(installAppsManager.receiver, filter);
        // A separate ServiceCallback from the one passed to register above becomes the VPN
        // controller's listener; onDestroy sets it back to null.
        VpnController.getInstance().listener = new ServiceCallback(this);
    }
}
