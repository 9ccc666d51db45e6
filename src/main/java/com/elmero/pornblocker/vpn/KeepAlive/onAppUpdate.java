/*
 * Restarts filtering after an app update. When the intent action is MY_PACKAGE_REPLACED and the
 * stored options say filtering was on, it turns the VPN back on and schedules the keep-alive work
 * again.
 */
package com.elmero.pornblocker.vpn.KeepAlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

public class onAppUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Loaded first so that Storage.isWorking reads the saved options.
        Storage.LoadOptions(context);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {

            // App just got updated.
            if(Storage.isWorking(context)){
                // Restore the service.
                FilterServiceHelper.changeMainRunningStatus(context, true);
                FilterServiceHelper.initKeepAliveServiceWork(context);
            }

        }
    }
}
