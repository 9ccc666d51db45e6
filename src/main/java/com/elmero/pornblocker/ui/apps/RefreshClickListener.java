/*
 * Handles the accessibility OK click by opening the accessibility settings through
 * AccessibilityHelper, using the context given at construction.
 */
package com.elmero.pornblocker.ui.apps;

import android.content.Context;
import android.view.View;

/**
 *  Listener of the accessibility OK button.
 */
public final class RefreshClickListener implements View.OnClickListener {

    public final Context context;

    public RefreshClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        AccessibilityHelper.getInstance(context).openSettings();
    }
}
