/*
 * Shows the standard multi-select dialog, then gives its positive button new wrap-content layout
 * params with a 20-pixel left margin.
 */
package com.elmero.pornblocker.ui.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class CategoriesPreference extends MultiSelectListPreference {

    public CategoriesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoriesPreference(Context context) {
        super(context);
    }

    @Override
    public final void showDialog(Bundle state) {

        //Show default dialog
        super.showDialog(state);

        //Get the created dialog
        AlertDialog dialog = (AlertDialog) getDialog();

        // The margin is in raw pixels, not density-scaled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Change the buttons margin
        params.setMargins(20, 0, 0, 0);

        // The dialog's buttons exist only after the dialog is shown, which is why this comes after
        // super.showDialog.
        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okButton.setLayoutParams(params);
    }
}
