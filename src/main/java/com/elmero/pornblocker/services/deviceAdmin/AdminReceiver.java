/*
 * Hooks the app into Android's device administration framework. Each of its six callbacks passes
 * straight to the DeviceAdminReceiver base implementation and adds no behaviour of its own, and
 * final stops subclasses from overriding them.
 */
package com.elmero.pornblocker.services.deviceAdmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public final CharSequence onDisableRequested(final Context context, final Intent intent) {
        // The base implementation returns null, so no warning message is given to the user before
        // admin rights are turned off.
        return super.onDisableRequested(context, intent);
    }

    @Override
    public final void onDisabled(final Context context, final Intent intent) {
        super.onDisabled(context, intent);
    }

    @Override
    public final void onEnabled(final Context context, final Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public final void onPasswordChanged(final Context context, final Intent intent, final UserHandle user) {
        super.onPasswordChanged(context, intent, user);
    }

    @Override
    public final void onPasswordFailed(final Context context, final Intent intent, final UserHandle user) {
        super.onPasswordFailed(context, intent, user);
    }

    @Override
    public final void onPasswordSucceeded(final Context context, final Intent intent, final UserHandle user) {
        super.onPasswordSucceeded(context, intent, user);
    }
}
