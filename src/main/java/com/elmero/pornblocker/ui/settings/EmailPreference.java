/*
 * Change-email settings dialog. The OK handler validates the three fields locally, then sends a
 * ChangeEmailRequest with the old email, the stored password and the new email. The response
 * callback re-enables the buttons, then either shows a connection error, saves the new email and
 * closes the dialog, or marks the new email as taken. clearFields resets the inputs and errors and
 * is shared by the success path and Cancel.
 */
package com.elmero.pornblocker.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elmero.pornblocker.R;

import alerts.ConnectionErrorDialog;

import api.ApiClient;
import api.ChangeEmailErrorListener;
import api.ChangeEmailRequest;
import api.ChangeEmailResponseListener;

import network.RequestQueues;

import prefs.AppSettings;

import util.Validation;

public class EmailPreference extends StyledDialogPreference {

    public TextInputEditText oldEmailInput;
    public TextInputEditText emailInput;
    public TextInputEditText reEmailInput;

    public TextInputLayout oldEmailLayout;
    public TextInputLayout emailLayout;
    public TextInputLayout reEmailLayout;

    /**
     * Kept so the listeners can look up AppSettings.
     */
    public Context context;

    public EmailPreference(final Context context, AttributeSet attrs) {
        super(context, R.layout.pref_email_input,
                context.getString(R.string.change_email),
                R.drawable.ic_baseline_mail_outline_24_white, attrs);

        this.context = context;

        C = false;

        oldEmailInput = dialogBuilder.rootView.findViewById(R.id.pref_old_email_textinput);
        emailInput = dialogBuilder.rootView.findViewById(R.id.pref_email_textinput);
        reEmailInput = dialogBuilder.rootView.findViewById(R.id.pref_reemail_textinput);

        oldEmailLayout = dialogBuilder.rootView.findViewById(R.id.pref_old_email_textinput_layout);
        emailLayout = dialogBuilder.rootView.findViewById(R.id.pref_email_textinput_layout);
        reEmailLayout = dialogBuilder.rootView.findViewById(R.id.pref_reemail_textinput_layout);

        final MaterialButton positiveButton = dialogBuilder.rootView.findViewById(R.id.positiveButton);
        final MaterialButton negativeButton = dialogBuilder.rootView.findViewById(R.id.negativeButton);

        // Assigned after super() returns. The parent's forwarding listener reads this field on
        // each click, so assigning it here takes effect.
        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String oldEmail = oldEmailInput.getText().toString();
                final String email = emailInput.getText().toString();
                String reEmail = reEmailInput.getText().toString();
                boolean validated = true;

                // Errors are cleared first, so a field fixed since the last press loses its old
                // message.
                oldEmailLayout.setError(null);
                emailLayout.setError(null);
                reEmailLayout.setError(null);

                if (oldEmail.equals("")) {
                    oldEmailLayout.setError(l.getString(R.string.error_short_email));
                    validated = false;
                } else {
                    if (!Validation.isValidEmail(oldEmail)) {
                        oldEmailLayout.setError(l.getString(R.string.error_incorrect_email));
                        validated = false;
                    } else if (!oldEmail.equals(AppSettings.getInstance(context.getApplicationContext()).email)) {
                        oldEmailLayout.setError(l.getString(R.string.error_incorrect_email));
                        validated = false;
                    }
                }

                if (email.equals("")) {
                    emailLayout.setError(l.getString(R.string.error_short_email));
                    validated = false;
                } else {
                    if (!Validation.isValidEmail(email)) {
                        emailLayout.setError(l.getString(R.string.error_incorrect_email));
                        validated = false;
                    }
                }

                if (reEmail.equals("")) {
                    reEmailLayout.setError(l.getString(R.string.error_short_email));
                    validated = false;
                } else {
                    if (!Validation.isValidEmail(reEmail)) {
                        reEmailLayout.setError(l.getString(R.string.error_incorrect_email));
                        validated = false;
                    } else if (!email.equals(reEmail)) {
                        reEmailLayout.setError(l.getString(R.string.error_invalid_reemail));
                        validated = false;
                    }
                }
                if (!validated) return;
                // Both buttons stay disabled until the callback runs, which blocks a second submit
                // while the request is pending.
                positiveButton.setEnabled(false);
                negativeButton.setEnabled(false);

                // The stored password is sent with the old email; the user does not type it in
                // this dialog.
                final String password = AppSettings.getInstance(context).password;

                Context requestContext = l;
                ApiClient.Callback callback = new ApiClient.Callback() {
                    @Override
                    public void onResult(ApiClient.Result response) {
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);
                        // Status 2 leaves the fields as typed and does not call dismissDialog.
                        // Status 1 saves the new email to AppSettings before clearing and closing.
                        if (response.status == 1 || response.status == 2) {
                            if (response.status == 2) {
                                ConnectionErrorDialog.show(l);
                            } else if (response.status == 1) {
                                AppSettings.getInstance(context.getApplicationContext()).setEmail(email);
                                e(email);
                                clearFields(EmailPreference.this);
                                dismissDialog();
                            }
                        } else {
                            // Every status other than 1 or 2 is shown as "email exists" on the new
                            // email field.
                            emailLayout.setError(l.getString(R.string.error_email_exists));
                        }
                    }
                };
                // A new request queue is created on each submit and stored in the static
                // ApiClient.requestQueue before the request is added to it.
                ApiClient.requestQueue = RequestQueues.newRequestQueue(requestContext);
                // The argument order is old email, stored password, new email; PasswordPreference
                // passes its values in a different order.
                ChangeEmailRequest request = new ChangeEmailRequest(new ChangeEmailResponseListener(callback),
                        new ChangeEmailErrorListener(callback), oldEmail, password, email);
                ApiClient.requestQueue.add(request);
            }
        };

        // Cancel only clears the inputs and errors here. The views persist with the dialog, so
        // without this the next opening would show the old text.
        negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearFields(EmailPreference.this);
            }
        };
    }

    /**
     * Static, so both listeners can call it with the enclosing preference. Focus is dropped
     * through the dialog's current focus. Any exception there is ignored, so the text and error
     * reset above still holds.
     */
    public static void clearFields(EmailPreference preference) {
        preference.oldEmailInput.getText().clear();
        preference.emailInput.getText().clear();
        preference.reEmailInput.getText().clear();
        preference.oldEmailLayout.setError(null);
        preference.emailLayout.setError(null);
        preference.reEmailLayout.setError(null);

        try {
            View view = preference.dialog.getCurrentFocus();
            if (view != null) view.clearFocus();
        } catch (Exception ignored) {
        }
    }
}
