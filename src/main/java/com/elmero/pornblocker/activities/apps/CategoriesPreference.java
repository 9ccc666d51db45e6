/*
 * A multi-select list preference that restyles its dialog buttons once the stock dialog is on
 * screen. It gives both buttons the accent background with white text and moves the positive
 * button away from its neighbour.
 */
package com.elmero.pornblocker.activities.apps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elmero.pornblocker.R;

public class CategoriesPreference extends MultiSelectListPreference {

    public CategoriesPreference(Context context) {
        super(context);
    }

    public CategoriesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The superclass builds and shows the dialog here, and only after that does getDialog
        // return it and do its buttons exist, so the styling must come after this call.
        super.showDialog(state);

        AlertDialog dialog = (AlertDialog) getDialog();

        LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, and only the positive button receives these params, so it gets a
        // gap of 20 pixels on its left side.
        btnLP.setMargins(20, 0, 0, 0);

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // White text needs the accent background that the other preference dialogs give.
        positiveButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
        negativeButton.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
        positiveButton.setTextColor(Color.WHITE);
        negativeButton.setTextColor(Color.WHITE);

        positiveButton.setLayoutParams(btnLP);
    }
}
