/*
 * Settings entry whose dialog confirms removal of the app, with an extra step when the user is
 * subscribed. The subscribed flag is read from AppSettings once, at construction. If it is set,
 * the first OK press swaps the general notice for the subscription notice; the next press starts
 * the system uninstall for this package.
 */
package com.elmero.pornblocker.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;

import prefs.AppSettings;

public class DeletePreference extends StyledDialogPreference{

    public TextView generalNotice;
    public TextView subscriptionNotice;
    /**
     * Local copy of the stored flag. It is set to false after the first OK, so the next press
     * uninstalls.
     */
    public boolean subscribed = false;

    public DeletePreference(final Context context, AttributeSet attrs) {
        super(context, R.layout.pref_delete,
                context.getString(R.string.remove_application),
                R.drawable.ic_baseline_block_24_white, attrs);
        C = false;
        subscribed = AppSettings.getInstance(context.getApplicationContext()).getSubscribed();
        generalNotice = dialogBuilder.rootView.findViewById(R.id.general_notice);
        subscriptionNotice = dialogBuilder.rootView.findViewById(R.id.subscripton_notice);

        MaterialButton positiveButton = dialogBuilder.rootView.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored subscription flag on every press, before the local copy is
                // checked.
                AppSettings.getInstance(context.getApplicationContext()).setSubscribed(false);
                if (subscribed) {
                    generalNotice.setVisibility(View.GONE);
                    subscriptionNotice.setVisibility(View.VISIBLE);
                    subscribed = false;
                } else {
                    // ACTION_DELETE with a package: URI asks the system to uninstall this app; the
                    // dialog is dismissed right after the request starts.
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                    dismissDialog();
                }
            }
        });
    }

    @Override
    public void onClick() {
        dialog.show();
    }
}
