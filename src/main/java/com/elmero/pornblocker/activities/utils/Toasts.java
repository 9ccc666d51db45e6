/*
 * Shows short toasts with localized text, one for a connection error and one saying the app is
 * being uninstalled; each method reads its string from the given context.
 */
package com.elmero.pornblocker.activities.utils;

import android.content.Context;
import android.widget.Toast;

import com.elmero.pornblocker.R;

public class Toasts {

    public static void NetworkError(Context context){
        Toast.makeText(context, context.getText(R.string.connection_error_short), Toast.LENGTH_SHORT).show();
    }

    public static void AppIsRemoving(Context context){
        Toast.makeText(context, context.getText(R.string.is_uninstalling), Toast.LENGTH_SHORT).show();
    }

}
