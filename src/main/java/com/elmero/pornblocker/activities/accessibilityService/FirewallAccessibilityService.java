/*
 * Watches window and click events and covers apps with BlockedView when they are on the blocked
 * list or show the text "pure web". onServiceConnected loads options and blocked apps and computes
 * the packages to skip. It then either returns to the screen that opened accessibility settings or
 * restarts filtering. Window events pass through checkAppRestrict, then the reset of the unblock
 * grace window, then a text search. A package-added receiver either blocks a new app at once or
 * queues an onNewAppCheckJob. When Storage.isWorking is true, the receiver first waits for the VPN
 * to start.
 */
package com.elmero.pornblocker.activities.accessibilityService;

import android.accessibilityservice.AccessibilityService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.elmero.pornblocker.activities.apps.App;
import com.elmero.pornblocker.activities.apps.AppsHelper;
import com.elmero.pornblocker.activities.apps.Categories;
import com.elmero.pornblocker.activities.apps.onNewAppCheckJob;
import com.elmero.pornblocker.activities.login.StartActivity;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;
import com.elmero.pornblocker.vpn.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FirewallAccessibilityService extends AccessibilityService {
    /**
     * Matched against lowercased event text. Node search by text ignores case.
     */
    String Tag = "PureWeb_Accessibility";
    BroadcastReceiver installAppsReceiver;
    String blockTag = "pure web";
    /**
     * Filled once on connect, so apps installed later are not included.
     */
    ArrayList<String> nonCheckableApps = new ArrayList<>();

    @Override
    protected void onServiceConnected() {
        Storage.LoadOptions(this);
        AppsHelper.loadBlockedApps(this);
        nonCheckableApps = AccessibilityServiceHelper.getNonCheckableApps(this);
        // Settings starts out exempt. The exemption ends on the first window change to another
        // package once unblockSafeTime, zero here unless set, has passed.
        AccessibilityServiceHelper.unblockedApp = "com.android.settings";

        // Set by openSettingsPage. The user is sent back to the class of returningActivity, or to
        // StartActivity if that is null.
        if (AccessibilityServiceHelper.isOpenedSettings) {
            AccessibilityServiceHelper.isOpenedSettings = false;
            Intent newMainIntent = new Intent(this, StartActivity.class);
            try {
                newMainIntent = new Intent(this, AccessibilityServiceHelper.returningActivity.getClass());
            } catch (Exception e) {
                Log.i(Tag, e.toString());
            }
            // NEW_TASK is required when starting from a service; CLEAR_TOP drops activities above
            // an existing instance.
            newMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newMainIntent);
        } else {
            // Restarts filtering when Storage says it should run but the VPN is not running.
            if (Storage.isWorking(this) && !FilterServiceHelper.vpnRunningStatus()) {
                FilterServiceHelper.changeMainRunningStatus(this, true);
                FilterServiceHelper.initKeepAliveServiceWork(this);
            }
        }

        registerNewAppsReceiver();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package are ignored.
        if (event.getPackageName() == null)
            return;

        String packageName = event.getPackageName().toString();

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (checkAppRestrict(packageName))
                return;
            else {
                // Ends the exemption once the user is in another package (not this app) after the
                // window has passed. Example: with unblockedApp X and unblockSafeTime 1015, an
                // event for Y at 1020 clears both, while one at 1010 keeps them.
                if (!AccessibilityServiceHelper.unblockedApp.equals(packageName) && !packageName.equals(getPackageName()) && AccessibilityServiceHelper.unblockSafeTime < Utils.GetUnixTime()) {
                    AccessibilityServiceHelper.unblockedApp = "";
                    AccessibilityServiceHelper.unblockSafeTime = 0;
                }
            }

            if (nonCheckableApps.contains(packageName))
                return;

            Check(event, packageName);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            // On content changes, only the Play Store is searched.
            if ("com.android.vending".equals(packageName))
                Check(event, packageName);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            if (nonCheckableApps.contains(packageName)) {
                return;
            }
            CheckClick(event, packageName);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
            // Long clicks are checked in every package, skipped ones included, and never relaunch
            // the app.
            CheckLongClick(event, packageName);
        }
    }

    private void CheckLongClick(AccessibilityEvent event, String packageName) {
        try {
            if (event.getText() != null)
                if (event.getText().toString().toLowerCase().contains(blockTag)) {
                    Block(packageName, false);
                }
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }

    private void CheckClick(AccessibilityEvent event, String packageName) {
        if (event.getText() != null)
            if (event.getText().toString().toLowerCase().contains(blockTag)) {
                Block(packageName, true);
            }
    }

    private void Check(AccessibilityEvent event, String packageName) {
        try {
            AccessibilityNodeInfo source = event.getSource();

            if (source == null)
                return;

            List<AccessibilityNodeInfo> blockTextList = source.findAccessibilityNodeInfosByText(blockTag);
            int blockCount = blockTextList.size();
            // By precedence, one match blocks anywhere but the Play Store, which needs two. A
            // count of 1 blocks another app but not the store.
            if (!packageName.equals("com.android.vending") && blockCount > 0 || blockCount > 1)
                Block(packageName, true);
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }

    private void Block(String blockedPackage, boolean reversePackage) {
        // Nothing happens for the exempt package, when Storage.isUProtected is false, or while the
        // start menu is open.
        if (blockedPackage.equals(AccessibilityServiceHelper.unblockedApp) || !Storage.isUProtected || AccessibilityServiceHelper.isInStartMenu)
            return;

        if (reversePackage)
            ReverseApp(blockedPackage);

        ShowBlockWindow(this, blockedPackage);
    }

    private void ShowBlockWindow(Context context, String restrictedPackage) {
        // Recorded so that a correct password exempts this package through UnBlock.
        AccessibilityServiceHelper.lastPackage = restrictedPackage;

        BlockedView blockedView = new BlockedView(context);
        blockedView.show();
    }

    /**
     * Moves the app off the matched screen: the Play Store gets the store web link, other apps
     * their launch intent. With no launch intent, reverseIntent is null, and the throw below is
     * logged.
     */
    private void ReverseApp(String blockPackage) {
        Intent reverseIntent;
        if (blockPackage.equals("com.android.vending"))
            reverseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com"));
        else
            reverseIntent = getPackageManager().getLaunchIntentForPackage(blockPackage);

        try {
            reverseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is reused on every call; API 31 and later need the mutability flag.
            PendingIntent.getActivity(this, 0, reverseIntent, PendingIntent.FLAG_IMMUTABLE).send();
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the install receiver before the service unbinds.
        unregisterNewAppsReceiver();
        return super.onUnbind(intent);
    }

    private void registerNewAppsReceiver() {
        Context ctx = this;
        installAppsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    // Only fresh installs, not updates, and only when new-game or new-app blocking
                    // is on or some category is blocked.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && (Storage.isNewGamesBlocking || Storage.isNewAppsBlocking || Storage.BlockedCategories.size() > 0)) {
                        ArrayList<String> vpnForceApps = new ArrayList<>();
                        ArrayList<String> messengers = FilterServiceHelper.getMessengerApps(context);
                        ArrayList<String> browsers = FilterServiceHelper.getBrowserApps(context);

                        // Messenger apps that are not also browsers are handled without waiting
                        // for the VPN.
                        for (String messengerApp : messengers) {
                            if (!browsers.contains(messengerApp)) {
                                vpnForceApps.add(messengerApp);
                            }
                        }

                        // Defer the check until the VPN has started
                        if (Storage.isWorking(ctx) && !vpnForceApps.contains(intent.getData().getSchemeSpecificPart())) {
                            // Handles the install on the first VPN start, then removes itself.
                            FilterServiceHelper.VpnStatusListener listener = new FilterServiceHelper.VpnStatusListener() {
                                @Override
                                public void onVpnStart() {
                                    onNewAppInstall(intent, context, true);
                                    FilterServiceHelper.removeVpnStatusListener();
                                }

                                @Override
                                public void onVpnEnd() {
                                }
                            };

                            FilterServiceHelper.setVpnStatusListener(listener);
                        } else {
                            // Messengers, or installs while filtering is off, are handled at once
                            // without a delay.
                            onNewAppInstall(intent, context, false);
                        }
                    }
                } catch (Exception e) {
                    Log.i(Tag, e.toString());
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(installAppsReceiver, filter);
    }

    public void onNewAppInstall(Intent intent, Context context, boolean delayJob) {
        try {
            String packageName = intent.getData().getSchemeSpecificPart();

            // A new app is blocked outright when both new games and new apps are blocked, or when
            // it is a browser and Browsers is blocked. Otherwise its package is passed as "app" to
            // onNewAppCheckJob.
            if (Storage.isNewGamesBlocking && Storage.isNewAppsBlocking) {
                AppsHelper.BlockApp(packageName, context);
                return;
            }

            if (checkForBrowsers(context, packageName)) {
                AppsHelper.BlockApp(packageName, context);
                return;
            }

            Data data = new Data.Builder().putString("app", packageName).build();

            Constraints constraints = new Constraints.Builder().build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(onNewAppCheckJob.class).setInputData(data).setConstraints(constraints);

            // A one-second delay applies only when called from the VPN start callback.
            if (delayJob)
                builder.setInitialDelay(1, TimeUnit.SECONDS);

            OneTimeWorkRequest request = builder.build();
            // One unique name per package with KEEP, so a reinstall while a job is pending does
            // not queue a second job.
            WorkManager.getInstance(context).enqueueUniqueWork("work_" + packageName, ExistingWorkPolicy.KEEP, request);
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }

    /**
     * True only if a blocked category is named exactly "Browsers" and AppsHelper treats the
     * package as a browser.
     */
    private boolean checkForBrowsers(Context context, String packageName) {
        boolean hasBrowsers = false;

        for (Categories.Category category : Storage.BlockedCategories) {
            if (category.getName().equals("Browsers"))
                hasBrowsers = true;
        }

        return hasBrowsers && AppsHelper.isBrowser(context, packageName);
    }

    private boolean checkAppRestrict(String packageName) {
        // Skipped for the last package found not blocked, the exempt package, the start menu and a
        // showing overlay. The cache is cleared first, so a hit leaves it empty and is checked
        // again next time. A miss caches the package, so later events from that app skip the scan.
        if (!packageName.equals(AccessibilityServiceHelper.getLastCheckedPackage()) && !packageName.equals(AccessibilityServiceHelper.unblockedApp) && !AccessibilityServiceHelper.isInStartMenu && !AccessibilityServiceHelper.isShowingBlockedView) {
            AccessibilityServiceHelper.setLastCheckedPackage("");
            for (App app : Storage.BlockedApps) {
                if (packageName.equals(app.getApp())) {
                    ReverseApp(packageName);
                    ShowBlockWindow(this, packageName);
                    return true;
                }
            }
            AccessibilityServiceHelper.setLastCheckedPackage(packageName);
        }
        return false;
    }

    private void unregisterNewAppsReceiver() {
        if (installAppsReceiver != null) {
            try {
                unregisterReceiver(installAppsReceiver);
            } catch (Exception e) {
                Log.i(Tag, e.toString());
            }
            // Nulled so a second unbind does not unregister again.
            installAppsReceiver = null;
        }
    }
}
