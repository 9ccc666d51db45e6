/*
 * Base preference that owns one styled dialog with fixed OK and Cancel buttons, built once in the
 * constructor from an inflated layout. Subclasses set positiveListener and negativeListener after
 * calling super. The builder holds wrapper listeners that look these fields up at click time, so
 * the later assignment works and a null field makes its button do nothing. Tapping the preference
 * shows the dialog, and dismissDialog closes it.
 */
package com.elmero.pornblocker.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import dialog.StyledDialogBuilder;

public class StyledDialogPreference extends Preference {
    public StyledDialogBuilder dialogBuilder;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;

    public AlertDialog dialog;

    public StyledDialogPreference(Context context, int layoutId, String title, int icon, AttributeSet attrs) {
        super(context, attrs);

        dialogBuilder = new StyledDialogBuilder(context);
        dialogBuilder.title = title;
        dialogBuilder.iconAnimation = false;

        dialogBuilder.iconRes = icon;
        dialogBuilder.customView = View.inflate(context, layoutId, null);
        dialogBuilder.autoDismiss = false;

        // This local wrapper shadows the field. It forwards to whatever the field holds at click
        // time, not to its value now, which is still null during this constructor.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (StyledDialogPreference.this.positiveListener != null)
                    StyledDialogPreference.this.positiveListener.onClick(dialog, which);
            }
        };
        dialogBuilder.positiveText = "OK";
        dialogBuilder.onPositiveListener = positiveListener;

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (StyledDialogPreference.this.negativeListener != null)
                    StyledDialogPreference.this.negativeListener.onClick(dialog, which);
            }
        };

        dialogBuilder.negativeText = "Cancel";
        dialogBuilder.onNegativeListener = negativeListener;
        // Built at construction, so onClick and dismissDialog use dialog without a null check.
        dialog = dialogBuilder.build();
    }

    @Override
    public void onClick() {
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
