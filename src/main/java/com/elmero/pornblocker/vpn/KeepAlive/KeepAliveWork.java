/*
 * Background WorkManager task that keeps the filtering VPN alive. If the stored options say
 * filtering should be on but the VPN isn't running, it restarts the VPN. If the VPN is already
 * running and this isn't the first run, it checks the subscription instead. Either way it then
 * clears the first-run flag, and any exception makes the run a failure.
 */
package com.elmero.pornblocker.vpn.KeepAlive;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

public class KeepAliveWork extends Worker {

    private Context ctx;
    private String Tag = "PureWeb_KeepAliveWork";

    public KeepAliveWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.ctx = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        if(ctx == null){
            return Result.failure();
        }

        Log.i(Tag, "workManager keepAliveWork");

        // Options must be loaded before Storage.isWorking is read, or the check would see stale or
        // default values.
        Storage.LoadOptions(ctx);

        try {

            if(Storage.isWorking(ctx) && !FilterServiceHelper.vpnRunningStatus()){
                FilterServiceHelper.changeMainRunningStatus(ctx, true);
            }else if(FilterServiceHelper.vpnRunningStatus() && !FilterServiceHelper.isFirstTimeWork){
                Log.i(Tag, "doWorkManager checkSubscription");
                FilterServiceHelper.checkSubscription(ctx);
            }
            // Once cleared, later runs with a running VPN will check the subscription.
            FilterServiceHelper.setIsFirstTimeWork(false);


            return Result.success();

        } catch (Exception e) {
            return Result.failure();
        }
    }

}
