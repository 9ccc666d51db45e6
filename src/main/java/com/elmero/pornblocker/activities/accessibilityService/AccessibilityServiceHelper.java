/*
 * Holds static state shared by the accessibility service and the blocking overlay, and builds the
 * list of packages the service skips. The service sets lastPackage just before showing the
 * overlay. After a correct password, the overlay calls UnBlock, which copies lastPackage into
 * unblockedApp and opens a 15-second grace window. openSettingsPage sets isOpenedSettings, so the
 * service, once connected, returns to the class of returningActivity. getNonCheckableApps combines
 * home-screen apps, com.android.* packages and this app's own package.
 */
package com.elmero.pornblocker.activities.accessibilityService;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elmero.pornblocker.vpn.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityServiceHelper {

    /**
     * Only its class is used, to relaunch that screen. If it is null, the service falls back to
     * StartActivity.
     */
    public static Activity returningActivity;
    /**
     * unblockedApp is the package exempt from blocking, or empty when none is. lastPackage is the
     * package behind the most recent overlay.
     */
    public static String unblockedApp = "", lastPackage = "";
    /**
     * Unix time until which unblockedApp stays exempt; zero means no window is open.
     */
    public static int unblockSafeTime = 0;
    public static String lastCheckedPackage = "";
    public static String Tag = "PureWeb_AccessibilityServiceHelper";
    public static boolean isInStartMenu = false, isShowingBlockedView = false, isOpenedSettings = false;

    public static void openSettingsPage(Context context) {
        // Set before leaving, so the next onServiceConnected brings the user back instead of
        // restarting filtering.
        isOpenedSettings = true;
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static void UnBlock() {
        unblockedApp = lastPackage;
        // Adds 15 to Utils.GetUnixTime(): a value of 1000 keeps the exemption until 1015. The
        // service clears it only on a window change to another package after that.
        unblockSafeTime = Utils.GetUnixTime() + 15;
    }

    public static void setInStartMenu(boolean isInStartMenu) {
        AccessibilityServiceHelper.isInStartMenu = isInStartMenu;
    }

    /**
     * Looks for this app's FirewallAccessibilityService in the secure setting of enabled services,
     * a colon-separated list of flattened component names. A null setting means no service is
     * enabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        ComponentName expectedComponentName = new ComponentName(context, FirewallAccessibilityService.class);

        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // Entries that fail to parse give null and are skipped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
            if (enabledService != null && enabledService.equals(expectedComponentName)) {
                return true;
            }
        }
        return false;
    }

    public static void setLastCheckedPackage(String lastCheckedPackage) {
        AccessibilityServiceHelper.lastCheckedPackage = lastCheckedPackage;
    }

    public static String getLastCheckedPackage() {
        return lastCheckedPackage;
    }

    /**
     * Returns launcher packages that are not settings apps, then com.android.* packages, then this
     * app. Settings packages are left out, so the service keeps checking them. A launcher that is
     * also a com.android.* package can appear twice.
     */
    public static ArrayList<String> getNonCheckableApps(Context context) {
        ArrayList<String> nonCheckableApps = getSettingPackages(context), systemPackages = getSystemPackages(context, nonCheckableApps);
        ArrayList<String> launcherPackages = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launcherInfoList;
        // MATCH_ALL, from API 23, lists every matching activity, not only the default ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            launcherInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        else
            launcherInfoList = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : launcherInfoList) {
            if (!nonCheckableApps.contains(info.activityInfo.packageName))
                launcherPackages.add(info.activityInfo.packageName);
        }
        launcherPackages.addAll(systemPackages);
        launcherPackages.add(context.getPackageName());

        return launcherPackages;
    }

    /**
     * Packages whose activities answer the system settings action. A failure is logged and returns
     * what was collected so far, possibly an empty list.
     */
    public static ArrayList<String> getSettingPackages(Context context) {
        ArrayList<String> settingsPackages = new ArrayList<>();
        try {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> settingsInfoList;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                settingsInfoList = packageManager.queryIntentActivities(settingsIntent, PackageManager.MATCH_ALL);
            else
                settingsInfoList = packageManager.queryIntentActivities(settingsIntent, 0);

            for (ResolveInfo info : settingsInfoList)
                settingsPackages.add(info.activityInfo.packageName);
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
        return settingsPackages;
    }

    /**
     * Substring match: any name containing com.android. counts, unless it is in excepted or
     * contains com.android.settings.
     */
    public static ArrayList<String> getSystemPackages(Context context, ArrayList<String> excepted) {
        ArrayList<String> systemPackages = new ArrayList<>();
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.contains("com.android.") && !excepted.contains(packageInfo.packageName) && !packageInfo.packageName.contains("com.android.settings"))
                systemPackages.add(packageInfo.packageName);
        }

        return systemPackages;
    }
}
