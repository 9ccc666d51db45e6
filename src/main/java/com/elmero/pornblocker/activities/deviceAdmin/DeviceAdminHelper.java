/*
 * Static device-admin state: a check that AdminReceiver is an active admin, and the flag that
 * AdminReceiver.onDisabled reads to decide whether to open the uninstall prompt.
 */
package com.elmero.pornblocker.activities.deviceAdmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class DeviceAdminHelper {
    public static int DEVICE_ADMIN_RESULT = 1113;
    /**
     * If this is true when admin is disabled, AdminReceiver opens the uninstall prompt and sets it
     * back to false.
     */
    public static boolean isAppRemoving = false;

    public static boolean isDeviceAdminEnabled(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName compName = new ComponentName(context, AdminReceiver.class);
        // Also false when the device returns no policy manager service.
        return devicePolicyManager != null && devicePolicyManager.isAdminActive(compName);
    }

}
