/*
 * Shows app notifications through one high-importance channel, which init creates on Android O and
 * later and keeps in static fields with its manager. SubscriptionError builds a warning that the
 * subscription was canceled on that channel id and posts it. remove deletes the channel, but only
 * after init has set both static fields, so calling it without init does nothing. On versions
 * before O, init and remove skip all channel work.
 */
package com.elmero.pornblocker.activities.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elmero.pornblocker.R;

public class Notifications {

    //Variables
    static String NOTIFICATION_CHANNEL_ID = "PureWeb Notifications";
    static String Tag = "PureWeb_Notifications";
    static NotificationChannel channel;
    static NotificationManager notificationManager;

    /**
     * Initializing Notification channel
     * @param context Application context
     */
    public static void init(Context context){

        // Notification channels exist only from API 26 (O), so older versions never set the static
        // fields.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Pure Web", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
        }

    }


    public static void SubscriptionError(Context context) throws Exception {

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.subscription_warning_title))
                .setContentText(context.getString(R.string.subscription_warning_canceled))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // The fixed id 2221 means a second call replaces the earlier warning instead of adding
        // another one.
        notificationManagerCompat.notify(2221, notification.build());

    }

    /**
     * Remove the notification channel
     */
    public static void remove(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both fields are set only by init on API 26 and later, so this guard makes remove a
            // no-op when init never ran.
            if (notificationManager != null && channel != null) {
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            }
        }

    }

}
