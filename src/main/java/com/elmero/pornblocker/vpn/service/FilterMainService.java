/*
 * Keeps a content-filtering VPN running as a long-lived Android service, with FilterServiceHelper
 * doing the VPN work. onCreate loads options, sets the stored working flag, registers screen-on
 * and package receivers, and installs a status listener. The listener reloads filter data when the
 * VPN starts and, while the flag is set, restarts it one second after it ends. onStartCommand
 * starts the VPN, and onDestroy stops it and unregisters both receivers. The screen-on receiver
 * restarts a stopped VPN, and the package receiver stops a running VPN when an app outside the
 * messenger-but-not-browser list is added or replaced.
 */
package com.elmero.pornblocker.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.login.StartActivity;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Notifications;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FilterMainService extends Service {
    /**
     * Log tag used by every log call in this service, including those in the anonymous listener
     * and receivers.
     */
    private String Tag = "PureWeb_MainFilterService";

    /**
     * Stays null until initReceiveAppsInstall runs and is reset to null after a successful
     * unregister, so a second stop call does nothing.
     */
    private BroadcastReceiver installAppsReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is controlled only through start
        // and stop requests.
        return null;
    }

    @Override
    public void onCreate() {
        Storage.LoadOptions(this);
        // The working flag set here is what onVpnEnd and the screen-on receiver check before they
        // restart the VPN.
        Storage.setIsWorking(true, this);
        initNotifications();
        initReceiveAppsInstall();
        initReceiveScreenOn();
        // Captured because inside the anonymous listener, this refers to the listener, not the
        // service.
        Context ctx = this;
        FilterServiceHelper.setVpnStatusMainListener(new FilterServiceHelper.VpnStatusListener() {
            @Override
            public void onVpnStart() {
                FilterServiceHelper.initFiltersData(ctx);
                Log.i(Tag, "onStartEvent");
            }

            @Override
            public void onVpnEnd() {
                Log.i(Tag, "onEndEvent");
                if (Storage.isWorking(ctx)) {
                    Log.i(Tag, "restart Vpn");
                    // A new Timer is made for each end event, and the restart goes through the
                    // helper after a delay of 1000 ms.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            FilterServiceHelper.changeVpnRunningStatus(ctx, true);
                        }
                    }, 1000);
                }
            }
        });

        // Notification channels exist only from Android O, so on older versions the service runs
        // without startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StartForegroundService();
        }

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Tag, "onStartCommand StartVPN");

        FilterServiceHelper.changeVpnRunningStatus(this, true);

        // The subscription check runs on every start command, but only while the helper's static
        // flag is true.
        if (FilterServiceHelper.isCheckSubscription)
            FilterServiceHelper.checkSubscription(this);

        // START_STICKY makes the system recreate the service after killing it and call this again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        FilterServiceHelper.changeVpnRunningStatus(this, false);

        stopReceiveScreenOn();
        stopReceiveAppsInstall();

        super.onDestroy();
    }

    BroadcastReceiver screenOnReceiver;

    private void initReceiveScreenOn (){

        screenOnReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Restarts only when filtering is wanted and the VPN is down, so screen-on events
                // do not restart a running VPN.
                if (Storage.isWorking(context)) {
                    if (!FilterServiceHelper.vpnRunningStatus()) {
                        FilterServiceHelper.changeVpnRunningStatus(context, true);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);
    }

    private void stopReceiveScreenOn(){
        if(screenOnReceiver != null){
            // unregisterReceiver throws if the receiver is not registered; that is logged and the
            // field is left set.
            try {
                unregisterReceiver(screenOnReceiver);
                screenOnReceiver = null;
            }catch (Exception e){
                Log.i(Tag, e.toString());
            }
        }
    }

    private void initReceiveAppsInstall(){
        installAppsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    // installApps holds the messenger apps that are not also browsers. For
                    // example, messengers [a, b] and browsers [b] give [a].
                    ArrayList<String> installApps = new ArrayList<>();
                    ArrayList<String> messengerApps = FilterServiceHelper.getMessengerApps(context);
                    ArrayList<String> browserApps = FilterServiceHelper.getBrowserApps(context);

                    for (String messenger : messengerApps){
                        if(!browserApps.contains(messenger)){
                            installApps.add(messenger);
                        }
                    }

                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    // An app update also sends PACKAGE_ADDED with EXTRA_REPLACING. Skipping that
                    // broadcast means the update is handled once, through PACKAGE_REPLACED.
                    if (replacing && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
                        return;
                    }

                    // For a package: URI the scheme-specific part is the package name. A missing
                    // data URI throws and is caught below.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if(!installApps.contains(packageName)){
                        if(FilterServiceHelper.vpnRunningStatus()){
                            Log.i(Tag, "Trying to turn off");
                            FilterServiceHelper.changeVpnRunningStatus(context, false);
                        }
                    }
                }catch (Exception e){
                    Log.i(Tag, e.toString());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(installAppsReceiver, filter);

    }

    private void stopReceiveAppsInstall(){
        if(installAppsReceiver != null){
            try {
                unregisterReceiver(installAppsReceiver);
                installAppsReceiver = null;
            }catch (Exception e){
                Log.i(Tag, e.toString());
            }
        }
    }

    public void initNotifications() {
        Notifications.init(this);
    }

    public void StartForegroundService() {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, StartActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE keeps
        // the system or other apps from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence name = "Pure Web Service";
        String description = "PB Filter";
        int importance = NotificationManager.IMPORTANCE_LOW;
        // The builder below uses this same channel id string; a mismatch would post to a channel
        // that does not exist.
        NotificationChannel channel = new NotificationChannel("Pure Web Channel", name, importance);
        channel.setDescription(description);

        channel.enableLights(false);
        channel.enableVibration(false);
        // Together with low importance and no badge, this keeps the ongoing notification hidden on
        // the lock screen and quiet.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);

        // Register the channel with the system; you can't change the importance or other notification behaviors after this
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // Create a view for Remote View
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification_min);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Pure Web Channel")
                .setOngoing(true)
                .setCustomContentView(view)
                .setSmallIcon(R.drawable.ic_vpn_running)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);


        // The notification id 1 is required to be nonzero by startForeground.
        startForeground(1, builder.build());
    }
}
