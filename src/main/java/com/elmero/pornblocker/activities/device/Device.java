/*
 * Collects a snapshot of app and device properties once, at construction, into string fields that
 * the getters expose. The values come from Build constants, the default locale, the activity
 * manager and the window manager, and each field starts as the empty string. A single try block
 * covers all of the assignments. An exception therefore leaves the failing field and every later
 * one empty, while the earlier fields keep their values.
 */
package com.elmero.pornblocker.activities.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

public class Device {

    String Tag = "PureWeb_Device";
    String App_version = "";
    String Model = "";
    String Device = "";
    String Manufacturer = "";
    String Language = "";
    String Hardware = "";
    String Board = "";
    String Abis = "";
    String Ram = "";
    String Screen = "";
    String Os_version = "";

    public Device(Context context) {
        try {
            // A fixed number written into the code, not read from the installed package.
            this.App_version = String.valueOf(34);
            this.Model = Build.MODEL;
            this.Device = Build.DEVICE;
            this.Manufacturer = Build.MANUFACTURER;
            // The name is given in the default locale's own language, so a German default yields
            // "Deutsch" rather than a code such as "de".
            this.Language = Locale.getDefault().getDisplayLanguage();
            this.Hardware = Build.HARDWARE;
            this.Board = Build.BOARD;
            // Supported ABIs are joined with a comma and a space, for example "arm64-v8a,
            // armeabi-v7a".
            this.Abis = TextUtils.join(", ", Build.SUPPORTED_ABIS);
            this.Ram = getMemorySize(context);
            this.Screen = getScreenSize(context);
            this.Os_version = Build.VERSION.RELEASE;
        }catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }

    // Total RAM in megabytes
    private String getMemorySize(Context context){

        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Integer division by 1024 × 1024 truncates, so 4,000,000,000 bytes gives 3814.
            return String.valueOf(mi.totalMem / 1048576L);
        }catch (Exception e){
            Log.i(Tag, e.toString());
        }

        // Reached only when the service lookup or the memory query throws.
        return "";
    }

    private String getScreenSize(Context context){

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRealMetrics reports the full display size in pixels, including system bar areas,
            // which gives a result such as "1080 x 2340".
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            return width + " x " + height;
        }catch (Exception e){
            Log.i(Tag, e.toString());
        }
        return "";
    }




    public String getApp_version() {
        return App_version;
    }

    public String getAbis() {
        return Abis;
    }

    public String getBoard() {
        return Board;
    }

    public String getDevice() {
        return Device;
    }

    public String getHardware() {
        return Hardware;
    }

    public String getLanguage() {
        return Language;
    }

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getModel() {
        return Model;
    }

    public String getOs_version() {
        return Os_version;
    }

    public String getRam() {
        return Ram;
    }

    public String getScreen() {
        return Screen;
    }

}
