package com.elmero.pornblocker.activities.batteryOptimization;

import android.content.Context;
import android.os.PowerManager;

public class BatteryOptimizationHelper {
    public static int BATTERY_OPTIMIZATION_RESULT = 1115;

    /**
     * True when the system already leaves this app out of battery optimization.
     */
    public static boolean isBatteryOptimizationDisabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
