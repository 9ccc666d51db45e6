/*
 * Receives device-admin events for the app. When admin is disabled it may open the system
 * uninstall prompt; every other callback only defers to the base class. The trigger is the static
 * DeviceAdminHelper.isAppRemoving flag, which is read and then reset here.
 */
package com.elmero.pornblocker.activities.deviceAdmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;

public class AdminReceiver extends DeviceAdminReceiver {

    private String Tag = "PureWeb_DeviceAdmin";

    @Override
    public void onDisabled(Context context, Intent intent) {
        // Losing admin rights leads to the uninstall screen for this package only while the flag
        // is set.
        if (DeviceAdminHelper.isAppRemoving) {
            Intent uninstall = new Intent(Intent.ACTION_DELETE);
            uninstall.setData(Uri.parse("package:" + context.getPackageName()));
            // The context belongs to a receiver rather than an activity, so the new-task flag is
            // needed to start an activity from it.
            uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstall);
            // Cleared after use, so a later disable does not open the uninstall screen again.
            DeviceAdminHelper.isAppRemoving = false;
        }
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        super.onPasswordChanged(context, intent, user);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        super.onPasswordFailed(context, intent, user);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        super.onPasswordSucceeded(context, intent, user);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return super.onDisableRequested(context, intent);
    }
}
