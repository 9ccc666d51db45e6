/*
 * Small static helpers: Unix time in seconds, a domain check that counts dots, joining byte
 * arrays, converting between JSONArray and lists, and checking whether a package is installed.
 */
package com.elmero.pornblocker.vpn.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    // Time
    public static int GetUnixTime() {
        // Milliseconds divided by 1000, then cast to int seconds since the epoch.
        return (int) (System.currentTimeMillis() / 1000L);
    }

        // Domains
    public static boolean isValidDomain(String str) {
        // Counts dots by comparing lengths before and after removing them. For example, "a.b.com"
        // has 2 dots and is true, "com" has 0 and is false, and "a.b.c.d" has 3 and is false. A
        // null argument throws.
        int count = str.length() - str.replace(".", "").length();
        return count > 0 && count < 3;
    }

        // Byte Handlers
    public static byte [] concatByteArrays(byte[] first, byte[] second){
        // Elements of first come before those of second; for example, [1,2] and [3] give [1,2,3].
        byte[] combined = new byte[first.length + second.length];

        for (int i = 0; i < combined.length; ++i)
        {
            combined[i] = i < first.length ? first[i] : second[i - first.length];
        }
        return combined;
    }

        //Json
    public static ArrayList<Object> convert(JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        try {
            for (int i = 0, l = array.length(); i < l; i++)
                list.add(array.get(i));
        } catch (JSONException ignored) {
        }
        return list;
    }

    public static JSONArray convert(Collection<Object> list) {
        return new JSONArray(list);
    }

        //Apps
    public static boolean isPackageExisted(String targetPackage, Context ctx) {
        List<ApplicationInfo> packages;
        PackageManager pm;

        pm = ctx.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

}
