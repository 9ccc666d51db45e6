/*
 * Collects dialog settings into fields through setters and turns them into an AlertDialog only in
 * create(). create() inflates the simple_dialog body and the simple_dialog_title header, then
 * wires the layout's own MaterialButtons rather than AlertDialog's built-in buttons. Every field
 * is read at create() time, so setters must be called first; later changes do not reach a dialog
 * that already exists.
 */
package com.elmero.pornblocker.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;

public class SimpleDialogBuilder {
    private Context context;
    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnClickListener negativeButtonClickListener;
    /**
     * Defaults to true, so dialogs close on back press or an outside tap unless
     * setCancelable(false) is called before create().
     */
    private boolean isCancelable = true;
    private String positiveButtonText;
    private String negativeButtonText;
    private String title;
    private String message;
    /**
     * 0 means no icon was set; create() then leaves the title layout's icon view exactly as the
     * layout defines it.
     */
    private int icon = 0;

    public SimpleDialogBuilder(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(@StringRes int msgId) {
        // getText returns a CharSequence and the cast to String holds only for plain-text
        // resources, so the id should point to unstyled text.
        this.message = (String) context.getText(msgId);
    }

    public void setTitle(@StringRes int msgId) {
        this.title = (String) context.getText(msgId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(@StringRes int positiveButtonTextId, DialogInterface.OnClickListener onClickListener) {
        this.positiveButtonText = (String) context.getText(positiveButtonTextId);
        this.positiveButtonClickListener = onClickListener;
    }

    public void setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener onClickListener) {
        this.positiveButtonText = positiveButtonText;
        this.positiveButtonClickListener = onClickListener;
    }

    public void setNegativeButton(@StringRes int negativeButtonTextId, DialogInterface.OnClickListener onClickListener) {
        this.negativeButtonText = (String) context.getText(negativeButtonTextId);
        this.negativeButtonClickListener = onClickListener;
    }

    public void setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener onClickListener) {
        this.negativeButtonText = negativeButtonText;
        this.negativeButtonClickListener = onClickListener;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    /**
     * Each call inflates fresh views and a new builder, so one SimpleDialogBuilder can create
     * several independent dialogs.
     */
    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View simpleDialogView = View.inflate(context, R.layout.simple_dialog, null);
        final View titleView = View.inflate(context, R.layout.simple_dialog_title, null);
        ((TextView) titleView.findViewById(R.id.title)).setText(title);
        if (icon != 0) ((ImageView) titleView.findViewById(R.id.icon)).setImageResource(icon);
        if (positiveButtonText != null)
            ((MaterialButton) simpleDialogView.findViewById(R.id.positiveButton)).setText(positiveButtonText);
        // Without negative text the negative button is set to GONE, so it is removed from the
        // layout and takes up no space.
        if (negativeButtonText != null)
            ((MaterialButton) simpleDialogView.findViewById(R.id.negativeButton)).setText(negativeButtonText);
        else simpleDialogView.findViewById(R.id.negativeButton).setVisibility(View.GONE);
        if (message != null)
            ((TextView) simpleDialogView.findViewById(R.id.message)).setText(message);
        builder.setView(simpleDialogView);
        builder.setCustomTitle(titleView);
        builder.setCancelable(isCancelable);
        // The dialog is created before the click handlers are attached because each handler needs
        // this instance to pass to its listener and to cancel.
        final AlertDialog dialog = builder.create();
        // The negative handler is attached only when a listener exists; a negative button that has
        // text but no listener stays visible and does nothing when pressed.
        if (negativeButtonClickListener != null)
            ((MaterialButton) simpleDialogView.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    // Closing happens after the listener returns, so listeners need not dismiss
                    // the dialog themselves. cancel() also fires any cancel listener set on the
                    // dialog.
                    dialog.cancel();
                }
            });
        ((MaterialButton) simpleDialogView.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive button always closes the dialog, whether or not a listener was
                // given.
                if (positiveButtonClickListener != null)
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.cancel();
            }
        });

        return dialog;
    }
}
