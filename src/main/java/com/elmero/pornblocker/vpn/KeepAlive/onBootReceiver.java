/*
 * Restarts filtering when it receives a broadcast, without checking the intent action. The VPN and
 * keep-alive work are started only if the stored options say filtering is on and the VPN isn't
 * already running.
 */
package com.elmero.pornblocker.vpn.KeepAlive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

public class onBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Storage.LoadOptions(context);

        if(Storage.isWorking(context)){
            if(!FilterServiceHelper.vpnRunningStatus()){
                FilterServiceHelper.changeMainRunningStatus(context, true);
                FilterServiceHelper.initKeepAliveServiceWork(context);
            }
        }

    }
}
