/*
 * Foreground service that owns the lifetime of the filter. onCreate registers an install-apps
 * bridge and a screen-on receiver, and attaches a notification listener to VpnController. On
 * Android O and later it also creates a quiet, hidden-on-lockscreen notification channel and goes
 * to the foreground. onStartCommand asks VpnController to prepare and connect the VPN, and stays
 * sticky only if that succeeds. onDestroy undoes the registrations and stops the VPN through
 * VpnController. Other code can reach the live service through the static instance, which is set
 * in onCreate and cleared in onDestroy.
 */
package com.elmero.pornblocker.services.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.elmero.pornblocker.R;
import com.elmero.pornblocker.ui.login.StartActivity;

import listeners.NotificationChannelHelper;

import installs.InstallAppsManager;

import events.ScreenReceiver;

import compat.NotificationBuilder;

import callbacks.ServiceCallback;

public class FilterStarterService extends Service {
    /**
     * Static handle to the live service, non-null only between onCreate and onDestroy.
     */
    public static FilterStarterService instance;
    public String logTag = "PureWeb_MainFilterService";
    public ScreenReceiver screenReceiver;
    public InstallAppsManager bridge;

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;

        bridge = new InstallAppsManager();
        // Registered here and unregistered in onDestroy, so both calls must stay paired.
        bridge.register(this, new ServiceCallback(this, 10));

        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);

        // VpnController sends its notifications through this helper while the service lives, and
        // onDestroy clears it again.
        VpnController.get().listener = new NotificationChannelHelper(this, 11);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, StartActivity.class);
            // Inside this O-and-later branch the M check is always true, so FLAG_IMMUTABLE is
            // always combined with FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            String NOTIFICATION_CHANNEL_ID = "Pure Web Channel";
            String channelName = "Pure Web Service";

            // IMPORTANCE_LOW plus the settings below keep the channel silent: no vibration, lights
            // or badge, and it is hidden on the lock screen.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setDescription("PB Filter");
            chan.enableVibration(false);
            chan.enableLights(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_min);
            NotificationBuilder builder = new NotificationBuilder(this, NOTIFICATION_CHANNEL_ID);

            builder.notification.flags |= Notification.FLAG_ONGOING_EVENT;
            builder.contentView = customView;
            builder.notification.icon = R.drawable.ic_vpn_running;
            builder.contentIntent = pendingIntent;
            builder.notification.flags |= Notification.FLAG_ONGOING_EVENT;
            builder.notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
            Notification notification = builder.build();
            // Notification id 1 keeps the service in the foreground; it is only reached on O and
            // later.
            startForeground(1, notification);
        }
    }

    @Override
    public final void onDestroy() {
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            } catch (Exception e) {
                Log.i(logTag, e.toString());
            }
        }

        // Listener and VPN are torn down before instance is cleared, so VpnController stops
        // holding the helper tied to this service.
        bridge.unregister(this);
        VpnController.get().listener = null;
        VpnController.get().stopVpn();
        instance = null;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand StartVPN");
        // instance is already set because Android always runs onCreate before onStartCommand.
        // START_STICKY asks the system to restart the service if it is killed, and a failed
        // prepare stops the service without a restart.
        if (VpnController.get().prepare(instance)) {
            VpnController.get().connect(instance, false);
            return START_STICKY;
        }

        stopSelf();
        return START_NOT_STICKY;
    }
}
