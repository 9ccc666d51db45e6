package com.elmero.pornblocker.activities.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Patterns;

import com.elmero.pornblocker.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    // The trial lasts 7 days, counted in seconds from its stored start.
    private static int TrialSeconds = 7 * 24 * 60 * 60;

    // Time
    public static int GetUnixTime() {
        return com.elmero.pornblocker.vpn.util.Utils.GetUnixTime();
    }

    public static String UnixTimeToDate(int unixTime) {
        // unixTime is in seconds; multiplying by 1000L in long avoids int overflow, since
        // 1,700,000,000 × 1000 is past the int range.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(unixTime * 1000L));
    }

    // Trial
    /**
     * A start of 0 means the trial never began.
     */
    public static boolean isActiveTrial(int trialStartTime) {
        // The trial ends exactly at start + 604800; that second is no longer active.
        return trialStartTime != 0 && GetUnixTime() < trialStartTime + TrialSeconds;
    }

    /**
     * Days left are rounded up, so 1.2 days left reads as 2; one day or less reads singular.
     */
    public static String getTrialText(int trialStartTime, Context ctx) {
        // 30 hours left is 1.25 days and reads "2 days"; exactly 86400 seconds reads "1 day";
        // after the end the count is 0 or below and reads singular.
        int daysLeft = (int) Math.ceil((trialStartTime + TrialSeconds - GetUnixTime()) / 60.0 / 60.0 / 24.0);
        String days = ctx.getString(daysLeft > 1 ? R.string.days : R.string.day);
        return ctx.getString(R.string.free_trial) + " - " + daysLeft + " " + days + " " + ctx.getString(R.string.left);
    }

    // Intents
    public static boolean isCallable(Intent intent, Context ctx) {
        return !ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // Urls
    /**
     * The host without scheme, port or path: "https://www.example.com/a" gives "www.example.com";
     * text without a scheme is read as a host.
     */
    public static String getDomainFromUrl(String url) {
        String host = Uri.parse(url.contains("://") ? url : "https://" + url).getHost();
        // When no host can be parsed, the input is returned as given.
        return host == null ? url : host;
    }

    public static boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String GetProtocolHostFromUrl(String url) {
        Uri uri = Uri.parse(url);
        // A missing scheme or host appears as the text "null" in its place.
        return uri.getScheme() + "://" + uri.getHost();
    }

    public static String getFaviconUrl(String url) {
        return GetProtocolHostFromUrl(url) + "/favicon.ico";
    }

    // Text
    public static String capitalizeFirstLetter(String text) {
        // null and "" are returned as given.
        if (text == null || text.isEmpty()) return text;
        // toUpperCase follows the default locale.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
