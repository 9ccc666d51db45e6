package com.elmero.pornblocker.activities.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * This class handles keyboard interaction
 */
public class KeyBoard {

    /**
     * Method to show Keyboard
     * @param activity Activity that display keyboard
     */
    public static void show(Activity activity){
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).show(WindowInsetsCompat.Type.ime());
    }

    /**
     * Method to hide Keyboard
     * @param activity Activity that display keyboard
     */
    public static void hide(Activity activity){
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).hide(WindowInsetsCompat.Type.ime());
    }

    /**
     * Method to switch from show keyboard to hide keyboard or viceversa automatically
     * @param activity Activity that display keyboard
     */
    public static void toggle(Activity activity){
        // isActive() with no view argument only tells whether some view is currently served by the
        // input method, not whether the keyboard is on screen. That is the whole test for choosing
        // hide or show.
        if(((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isActive()){
            hide(activity);
        }else{
            show(activity);
        }
    }

}
