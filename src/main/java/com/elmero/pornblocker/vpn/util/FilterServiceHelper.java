/*
 * Acts as the static link between the app's screens, its main foreground service and the VPN
 * service. The VPN service instance is registered through onVpnServiceCreated and cleared by
 * onVpnServiceDestroy, and packet sending, socket protection and status queries reach it only
 * while that reference is set. Starting goes through changeMainRunningStatus, which asks for VPN
 * consent once through tryPrepare and then either starts the main service or shows the consent
 * screen, while startVpnService turns the configured DNS strings into ints before starting the VPN
 * service. The class also checks the subscription on its own looper thread, loads DNS override
 * records, lists browser and messenger packages, and schedules a periodic keep-alive job with
 * WorkManager. All state and listeners are static, so every caller in the process shares them.
 */
package com.elmero.pornblocker.vpn.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elmero.pornblocker.activities.billing.Billing;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Notifications;
import com.elmero.pornblocker.vpn.KeepAlive.KeepAliveWork;
import com.elmero.pornblocker.vpn.filter.DnsFilter;
import com.elmero.pornblocker.vpn.filter.Filter;
import com.elmero.pornblocker.vpn.service.FilterMainService;
import com.elmero.pornblocker.vpn.service.FilterVpnService;
import com.elmero.pornblocker.vpn.tcpip.CommonMethods;
import com.elmero.pornblocker.vpn.tcpip.IPHeader;
import com.elmero.pornblocker.vpn.tcpip.UDPHeader;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FilterServiceHelper{
        private static String Tag = "PureWeb_VPNhelper";
        /**
         * Request code used when the consent intent is shown with startActivityForResult; the
         * activity's onActivityResult has to match this value to continue the start.
         */
        public static final int START_VPN_SERVICE_REQUEST_CODE = 2011;
        /**
         * Non-null only while this class has keep-alive work scheduled in this process;
         * initKeepAliveServiceWork returns early while it is set, and stopKeepAliveServiceWork
         * cancels only when it is set.
         */
        private static PeriodicWorkRequest keepAliveServiceWork = null;
        /**
         * The same unique name is used to enqueue and to cancel, so both calls must keep it in
         * step.
         */
        private static String WORK_NAME = "KeepAliveWork";
        /**
         * True after prepare has been attempted without an exception, and tryPrepare skips prepare
         * while it stays true; onVpnStart clears it so the next start checks consent again.
         */
        private static boolean isPrepared = false;
        /**
         * Null until the service registers and again after it is destroyed; each forwarding method
         * checks it first.
         */
        private static FilterVpnService sVpnService;

        /**
         * Set on every start request: false when the start comes from an Activity, true for any
         * other Context.
         */
        public static boolean isCheckSubscription = true;

        /**
         * Listener set and cleared by a screen; removeVpnStatusListener clears only this one, so
         * the main listener keeps receiving events.
         */
        private static VpnStatusListener mVpnStatusListener;
        private static VpnStatusListener mVpnStatusMainListener;
        /**
         * Set to true each time keep-alive work is newly enqueued; callers clear it through
         * setIsFirstTimeWork.
         */
        public static boolean isFirstTimeWork = true;

        // Default Dns´s
        public static String unSafeDns = "8.8.8.8";
        public static String unSafeDns2 = "8.8.4.4";
        /**
         * These int forms stay 0 until startVpnService converts the strings above.
         */
        public static int unSafeDnsInt = 0;
        public static int unSafeDns2Int = 0;

        // Family friendly dns´s
        public static String safeDns = "185.228.168.10";
        public static String safeDns2 = "185.228.169.11";
        /**
         * Filled from safeDns and safeDns2 by startVpnService, and 0 before its first call.
         */
        public static int safeDnsInt = 0;
        public static int safeDns2Int = 0;

        /**
         * Packages added to the browser list when installed, even though they do not answer the
         * web VIEW intent.
         */
        private static ArrayList<String> AdditionalApps = new ArrayList<String>(){{
                add("com.mirmay.privatedownloader");
        }};

        /**
         * Name-to-address overrides loaded into DnsFilter by initFiltersData, but only while
         * Storage.isYoutubeSafeMode is set; how a leading dot is matched is decided by DnsFilter.
         */
        private static ArrayList<DnsFilter.Record> YoutubeDnsRecords = new ArrayList<DnsFilter.Record>() {
                {
                        add(new DnsFilter.Record(".youtube.com",                "216.239.38.119"));
                        add(new DnsFilter.Record("youtubei.googleapis.com",             "216.239.38.119"));
                        add(new DnsFilter.Record("youtube.googleapis.com",              "216.239.38.119"));
                        add(new DnsFilter.Record("www.youtube-nocookie.com",            "216.239.38.119"));
                }
        };

        /**
         * Callbacks fired from onVpnStart and onVpnEnd, once for each registered listener.
         */
        public interface VpnStatusListener{
                void onVpnStart();
                void onVpnEnd();
        }

        /**
         * Until this runs with the live service, the forwarding methods below do nothing or return
         * false.
         */
        public static void onVpnServiceCreated(FilterVpnService vpnService) {
                sVpnService = vpnService;
        }

        public static void onVpnServiceDestroy(){
                sVpnService = null;
        }
        public static void setVpnStatusListener(VpnStatusListener listener){
                mVpnStatusListener = listener;
        }

        public static void setVpnStatusMainListener(VpnStatusListener listener){
                mVpnStatusMainListener = listener;
        }

        // Remove reference on Activity on Destroy
        public static void removeVpnStatusListener(){
                mVpnStatusListener = null;
        }

        /**
         * Clearing isPrepared here makes the next start request call prepare again; the screen
         * listener is notified before the main listener.
         */
        public static void onVpnStart(){
                isPrepared = false;
                if (mVpnStatusListener != null)
                        mVpnStatusListener.onVpnStart();
                if (mVpnStatusMainListener != null)
                        mVpnStatusMainListener.onVpnStart();
        }
        public static void onVpnEnd(){
                if (mVpnStatusListener != null)
                        mVpnStatusListener.onVpnEnd();
                if (mVpnStatusMainListener != null)
                        mVpnStatusMainListener.onVpnEnd();
        }
        /**
         * With no registered service the packet is dropped without any error.
         */
        public static void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader) {
                if (sVpnService != null) {
                        sVpnService.sendUDPPacket(ipHeader, udpHeader);
                }
        }
        /**
         * Returns false both when no service is registered and when protect itself fails.
         */
        public static boolean protect(Socket clientSocket){
                if (sVpnService != null) {
                        return sVpnService.protect(clientSocket);
                }
                return false;
        }
        public static boolean protect(DatagramSocket clientSocket){
                if (sVpnService != null) {
                        return sVpnService.protect(clientSocket);
                }
                return false;
        }
        /**
         * Reports false whenever no service is registered, without asking anything else.
         */
        public static boolean vpnRunningStatus() {
                if (sVpnService != null) {
                        return sVpnService.vpnRunningStatus();
                }
                return false;
        }
        /**
         * When starting, a null consent intent starts the main service straight away. A non-null
         * intent is shown only if the context is an Activity, and for any other context nothing is
         * started. For example, a service context without consent returns with no service running.
         * Stopping stops only the main service.
         */
        public static void changeMainRunningStatus(Context context, boolean start) {
                if (context == null) return;
                if (start) {
                        isCheckSubscription = !(context instanceof Activity);

                        Intent intent = tryPrepare(context);
                        if (intent == null)
                                startMainService(context);
                        else if (context instanceof Activity) {
                                ((Activity) context).startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
                        }

                }else {
                        context.stopService(new Intent(context, FilterMainService.class));
                }
        }

        /**
         * From Android O a background start must use startForegroundService, and the started
         * service then has to call startForeground within the platform's time limit.
         */
        private static void startMainService(Context context){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, FilterMainService.class));
                } else {
                        context.startService(new Intent(context, FilterMainService.class));
                }
        }

        /**
         * The consent intent from tryPrepare is not used here, so the VPN service is started in
         * either case; stopping only sets the running flag on the registered service and does
         * nothing if none is registered.
         */
        public static void changeVpnRunningStatus(Context context, boolean start) {
                if (context == null) return;
                if (start) {
                        tryPrepare(context);
                        startVpnService(context);
                } else {
                        if (sVpnService != null)
                                sVpnService.setVpnRunningStatus(false);
                }
        }
        /**
         * VpnService.prepare returns null when consent is already granted, otherwise an intent to
         * show. isPrepared becomes true even when an intent is returned, so until onVpnStart
         * clears it, a second call returns null. An exception leaves isPrepared false and returns
         * null.
         */
        private static Intent tryPrepare(Context context) {
                Intent intent = null;
                if (!isPrepared)
                        try {
                                Log.i(Tag, "Preparing VPN");
                                intent = FilterVpnService.prepare(context);
                                isPrepared = true;
                        } catch (Exception e) {
                                Log.i(Tag, e.toString());
                        }
                return intent;
        }
        public static void startVpnService(Context context) {
                Log.i(Tag, "STARTING");

                // The int forms are computed before startService, so the service sees current
                // values when it starts.
                unSafeDnsInt = CommonMethods.ipStringToInt(unSafeDns);
                unSafeDns2Int = CommonMethods.ipStringToInt(unSafeDns2);
                safeDnsInt = CommonMethods.ipStringToInt(safeDns);
                safeDns2Int = CommonMethods.ipStringToInt(safeDns2);

                context.startService(new Intent(context, FilterVpnService.class));
        }

        public static void checkSubscription(Context ctx) {
                Log.i(Tag, "Checking subscription");
                try{
                        // A dedicated thread with its own Looper gives the Handler and the Billing
                        // object a message queue to run on, apart from the caller's thread.
                        Thread t = new Thread() {
                                @Override
                                public void run() {
                                        Looper.prepare(); //For Preparing Message Pool for the child Thread
                                        final Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                        Billing billing = new Billing(ctx);
                                                        billing.checkPurchased(new Billing.onResult() {
                                                                @Override
                                                                public void isSuccess(int result) {
                                                                        // Only a CANCEL result acts: it clears the paid
                                                                        // flag, and if the trial is no longer active it also
                                                                        // clears the working flag, posts the subscription
                                                                        // notification, waits two seconds and stops the main
                                                                        // service. Any other result only closes billing.
                                                                        if (result == Billing.Result.CANCEL) {
                                                                                try {
                                                                                        Log.i(Tag, "Canceled");
                                                                                        Storage.setIsPaid(false, ctx);

                                                                                        if (!com.elmero.pornblocker.activities.utils.Utils.isActiveTrial(Storage.TrialStartTime)) {
                                                                                                Storage.setIsWorking(false, ctx);
                                                                                                Notifications.SubscriptionError(ctx);
                                                                                                Thread.sleep(2000);
                                                                                                FilterServiceHelper.changeMainRunningStatus(ctx, false);
                                                                                        }
                                                                                } catch (Exception e) {
                                                                                        Log.i(Tag, e.toString());
                                                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                                                }
                                                                        }
                                                                        billing.Close();
                                                                }
                                                        });

                                                        handler.removeCallbacks(this);
                                                        // Quitting the looper makes Looper.loop below
                                                        // return, which ends the thread.
                                                        Looper.myLooper().quit();
                                                }
                                        });

                                        Looper.loop(); //Loop in the message queue
                                }
                        };

                        t.start();
                }catch (Exception e) {
                        Log.i(Tag, e.toString());
                }
        }



        /**
         * Clearing first means that turning safe mode off removes the override records on the next
         * call instead of leaving old ones in place.
         */
        public static void initFiltersData(Context ctx){
                Filter.setContext(ctx);

                DnsFilter.clearRecords();

                if (Storage.isYoutubeSafeMode)
                        DnsFilter.addRecords(YoutubeDnsRecords);
        }

        /**
         * Collects packages with an activity that handles a plain http VIEW intent; on M and above
         * MATCH_ALL also includes handlers that are not default. The first loop does no
         * de-duplication, so a package with several matching activities is listed more than once.
         * If an exception is thrown, the packages gathered up to that point are returned.
         */
        public static ArrayList<String> getBrowserApps(Context context) {
                ArrayList<String> apps = new ArrayList<>();
                try{
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse("http://www.google.com"));

                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> activitiesList;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                activitiesList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
                        else
                                activitiesList = packageManager.queryIntentActivities(browserIntent, 0);

                        for (ResolveInfo a : activitiesList) {
                                apps.add(a.activityInfo.packageName);
                        }

                        for (String a: AdditionalApps) {
                                if (!apps.contains(a) && Utils.isPackageExisted(a, context))
                                        apps.add(a);
                        }
                }catch (Exception e){
                        Log.i(Tag, e.toString());
                }
                return apps;
        }

        /**
         * Collects packages that accept a text/plain SEND intent, then appends one fixed package
         * name with no check that it is installed or already in the list. If an exception is
         * thrown, the list gathered so far is returned.
         */
        public static ArrayList<String> getMessengerApps(Context context) {
                ArrayList<String> apps = new ArrayList<>();
                try {
                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"noreply@mail.example"});

                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> activitiesList;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                activitiesList = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_ALL);
                        else
                                activitiesList = packageManager.queryIntentActivities(sendIntent, 0);

                        for (ResolveInfo a : activitiesList) {
                                apps.add(a.activityInfo.packageName);
                        }

                        apps.add("com.android.vending");
                }catch (Exception e){
                    Log.i(Tag, e.toString());
                }
                return apps;
        }

        /**
         * The guard uses only the static field, which is null again after the process restarts, so
         * the work is enqueued again then and REPLACE swaps out any existing schedule. Fifteen
         * minutes is WorkManager's minimum periodic interval, and each run waits for a connected
         * network.
         */
        public static void initKeepAliveServiceWork(Context ctx){
                if (keepAliveServiceWork != null)
                        return;

                isFirstTimeWork = true;
                Log.i(Tag, "Start work");
                try{
                        Constraints constraints = new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build();

                        keepAliveServiceWork = new PeriodicWorkRequest.Builder(KeepAliveWork.class, 15, TimeUnit.MINUTES)
                                .setConstraints(constraints)
                                .build();

                        WorkManager
                                .getInstance(ctx)
                                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, keepAliveServiceWork);
                }catch (Exception e){
                        Log.i(Tag, e.toString());
                }
        }
        /**
         * Cancels only if this process scheduled the work. pruneWork removes WorkManager's records
         * of finished work. The field is cleared even if the cancel throws.
         */
        public static void stopKeepAliveServiceWork(Context ctx){
                if (keepAliveServiceWork != null) {
                        try{
                                WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
                                WorkManager.getInstance(ctx).pruneWork();
                        }catch (Exception e){
                                Log.i(Tag, e.toString());
                        }
                        keepAliveServiceWork = null;
                }
        }
        /**
         * Setting true skips the next prepare call, and setting false forces it.
         */
        public static void setIsPrepared(boolean isPrepared){
                FilterServiceHelper.isPrepared = isPrepared;
        }
        public static void setIsFirstTimeWork(boolean isFirstTimeWork){
                FilterServiceHelper.isFirstTimeWork = isFirstTimeWork;
        }
}
