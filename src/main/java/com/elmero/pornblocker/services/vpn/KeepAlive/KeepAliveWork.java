/*
 * Periodic WorkManager job that keeps the filter VPN alive. If filtering is enabled and
 * VpnController reports the VPN as stopped, it starts the VPN. Otherwise, when the VPN is running
 * and no check is already pending, it asks VpnController to check the subscription.
 */
package com.elmero.pornblocker.services.vpn.KeepAlive;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elmero.pornblocker.services.vpn.service.VpnController;

import settings.AppSettings;

public class KeepAliveWork extends Worker {
    public Context context;
    public String logTag = "PureWeb_KeepAliveWork";

    public KeepAliveWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public final Result doWork() {
        // Without a context neither VpnController call can work, so the job fails at once.
        if (this.context == null) {
            return Result.failure();
        }

        Log.i(logTag, "workManager keepAliveWork");

        try {
            if (AppSettings.get(context.getApplicationContext()).isEnabled() && !VpnController.get().isRunning()) {
                VpnController.get().start(this.context);
            } else {
                // This branch also runs when filtering is disabled, but with the VPN stopped it
                // does nothing.
                if (VpnController.get().isRunning() && !VpnController.checkRequested) {
                    Log.i(logTag, "doWorkManager checkSubscription");
                    VpnController.get().checkSubscription(this.context);
                }
            }

            // The flag is cleared on success and on failure, so the next run may check the
            // subscription again.
            VpnController.checkRequested = false;
            return Result.success();
        } catch (Exception ex) {
            Log.i(logTag, ex.toString());
            VpnController.checkRequested = false;
            return Result.failure();
        }
    }
}
