/*
 * Builds the list of launchable apps, keeps the persisted list of blocked packages, and applies
 * block and unblock requests. Both lists are static and shared: loadApps fills apps on a worker
 * thread and prunes blocked packages that are no longer launchable, while BlockApp and UnblockApp
 * change the same lists and App objects from the UI, all under the class lock. Each change to the
 * blocked list is written through Storage. isBrowser separately checks whether a package can open
 * web links.
 */
package com.elmero.pornblocker.activities.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.elmero.pornblocker.activities.accessibilityService.AccessibilityServiceHelper;
import com.elmero.pornblocker.activities.storage.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppsHelper {
    private static String Tag = "PureWeb_AppsHelper";
    /**
     * The same list instance is handed to the loader callback, so flag changes by BlockApp and
     * UnblockApp show up in those App objects.
     */
    private static ArrayList<App> apps = new ArrayList<>();
    /**
     * Replaced from Storage on each load; holds bare App entries keyed by package name.
     */
    private static ArrayList<App> blockedApps = new ArrayList<>();


    /**
     * Called on the worker thread, not the UI thread.
     */
    interface OnAppsLoaded {
        void onLoaded(ArrayList<App> apps);
    }


    public static void loadApps(final Context ctx, final OnAppsLoaded onLoaded) {
        // Emptied before the blocked list is reloaded, then refilled by the worker below.
        apps.clear();
        loadBlockedApps(ctx);
        LogBlockedApps();

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        List<ResolveInfo> pkgAppsList;

                        final PackageManager packageManager = ctx.getPackageManager();
                        // From Android M on, MATCH_ALL returns every matching activity rather than
                        // only those marked default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pkgAppsList = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
                        } else {
                            pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
                        }

                        // Block and unblock change the same lists from other threads, so the
                        // whole pass holds their lock.
                        synchronized (AppsHelper.class) {
                            for (ResolveInfo resolveInfo : pkgAppsList) {
                                // This app itself is never listed, so it cannot be blocked from
                                // here.
                                if (resolveInfo.activityInfo.packageName.equals(ctx.getPackageName())) {
                                    continue;
                                }


                                boolean isBlocked = false;

                                // Linear scan over blocked entries; a package matching any entry
                                // starts out blocked.
                                for (App app : blockedApps) {
                                    if (app.getApp().equals(resolveInfo.activityInfo.packageName)) {
                                        isBlocked = true;
                                    }
                                }

                                String appName = resolveInfo.activityInfo.loadLabel(packageManager).toString();
                                // One entry per launcher activity, so a package with two launcher
                                // activities appears twice.
                                apps.add(new App(resolveInfo.activityInfo.packageName, appName, isBlocked));


                            }

                            // Drops blocked entries whose package has no launcher activity any
                            // more, e.g. an uninstalled app, then saves the shorter list.
                            Iterator<App> ita = blockedApps.iterator();
                            while (ita.hasNext()) {
                                App app = ita.next();
                                boolean appExist = false;

                                for (ResolveInfo resolveInfo : pkgAppsList) {
                                    if (app.getApp().equals(resolveInfo.activityInfo.packageName)) {
                                        appExist = true;
                                    }
                                }

                                if (!appExist) {
                                    ita.remove();
                                }
                            }
                            Storage.setApps(blockedApps, ctx);
                        }

                        // Called outside the lock, after the lists are complete.
                        onLoaded.onLoaded(apps);
                    }

                }
        ).start();
    }

    public static ArrayList<App> loadBlockedApps(Context ctx) {
        // Replaces the static list with whatever Storage returns.
        blockedApps = Storage.getApps(ctx);
        return blockedApps;
    }

    /**
     * Clears the flag on every matching App and removes every matching blocked entry, so
     * duplicates are removed too; unknown packages only cause a save.
     */
    public static synchronized void UnblockApp(String pn, Context ctx) {
        for (App app : apps) {
            if (app.getApp().equals(pn)) {
                app.setBlocked(false);
            }
        }

        Iterator<App> ita = blockedApps.iterator();
        while (ita.hasNext()) {
            App app = ita.next();
            if (app.getApp().equals(pn)) {
                ita.remove();
            }
        }

        Storage.setApps(blockedApps, ctx);
        LogBlockedApps();
    }

    public static synchronized void BlockApp(String pn, Context ctx) {
        for (App app : apps) {
            if (app.getApp().equals(pn)) {
                app.setBlocked(true);
            }
        }

        // Already blocked: the flag is set but nothing is added or saved, which keeps the blocked
        // list free of duplicates.
        for (App app : blockedApps) {
            if (app.getApp().equals(pn)) {
                return;
            }
        }

        // The accessibility helper's last checked package is reset before the new block is stored.
        AccessibilityServiceHelper.setLastCheckedPackage("");
        blockedApps.add(new App(pn));
        Storage.setApps(blockedApps, ctx);
        LogBlockedApps();
    }

    public static void LogBlockedApps() {
        for (App app : blockedApps) {
        }
    }

    /**
     * Returns true only if the package has an activity that can view an http link; any lookup
     * error is logged and gives false.
     */
    public static boolean isBrowser(Context ctx, String pn) {

        List<String> knownBrowsers = new ArrayList<>();
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://www.google.com"));

            List<ResolveInfo> pkgAppsList;

            final PackageManager packageManager = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pkgAppsList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
            } else {
                pkgAppsList = packageManager.queryIntentActivities(browserIntent, 0);
            }

            for (ResolveInfo resolveInfo : pkgAppsList) {
                if (resolveInfo.activityInfo.packageName.equals(pn)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
        return false;
    }
}
