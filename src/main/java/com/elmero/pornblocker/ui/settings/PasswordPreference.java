/*
 * Change-password settings dialog built on StyledDialogPreference. The OK handler checks the old
 * password against the one stored in AppSettings, and checks that the new password is non-empty
 * and repeated exactly. It then sends a ChangePasswordRequest with the stored email. On status 1
 * the new password is stored locally and the dialog closes; status 2 shows a connection error, and
 * any other status marks the old password as incorrect.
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
import api.ChangePasswordErrorListener;
import api.ChangePasswordRequest;
import api.ChangePasswordResponseListener;

import network.RequestQueues;

import prefs.AppSettings;

public class PasswordPreference extends StyledDialogPreference {

    public TextInputEditText oldPasswordInput;
    public TextInputEditText passwordInput;
    public TextInputEditText rePasswordInput;

    public TextInputLayout oldPasswordLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout rePasswordLayout;

    public Context context;

    public PasswordPreference(final Context context, AttributeSet attrs) {
        super(context, R.layout.pref_password_input,
                context.getString(R.string.change_password),
                R.drawable.ic_lock_outline_white_24dp, attrs);

        this.context = context;

        C = false;

        oldPasswordInput = dialogBuilder.rootView.findViewById(R.id.pref_old_password_textinput);
        passwordInput = dialogBuilder.rootView.findViewById(R.id.pref_password_textinput);
        rePasswordInput = dialogBuilder.rootView.findViewById(R.id.pref_repassword_textinput);

        oldPasswordLayout = dialogBuilder.rootView.findViewById(R.id.pref_old_password_textinput_layout);
        passwordLayout = dialogBuilder.rootView.findViewById(R.id.pref_password_textinput_layout);
        rePasswordLayout = dialogBuilder.rootView.findViewById(R.id.pref_repassword_textinput_layout);

        final MaterialButton positiveButton = dialogBuilder.rootView.findViewById(R.id.positiveButton);
        final MaterialButton negativeButton = dialogBuilder.rootView.findViewById(R.id.negativeButton);

        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String oldPassword = oldPasswordInput.getText().toString();
                final String password = passwordInput.getText().toString();
                String rePassword = rePasswordInput.getText().toString();
                boolean validated = true;

                oldPasswordLayout.setError(null);
                passwordLayout.setError(null);
                rePasswordLayout.setError(null);

                // The old password is checked locally against the stored one before any request,
                // and an empty entry gets the short-password message instead. Example: with "abc"
                // stored, typing "abd" gives error_invalid_password.
                if (oldPassword.equals("")) {
                    oldPasswordLayout.setError(l.getString(R.string.error_short_password));
                    validated = false;
                } else{
                    if(!oldPassword.equals(AppSettings.getInstance(context.getApplicationContext()).password)){
                        oldPasswordLayout.setError(l.getString(R.string.error_invalid_password));
                        validated = false;
                    }
                }

                // The new password only has to be non-empty; no format or length rule is applied
                // here.
                if (password.equals("")) {
                    passwordLayout.setError(l.getString(R.string.error_short_password));
                    validated = false;
                }

                if (rePassword.equals("")) {
                    rePasswordLayout.setError(l.getString(R.string.error_short_password));
                    validated = false;
                } else {
                    // Compared only when the repeat is non-empty, so an empty repeat shows the
                    // short-password error rather than the mismatch one.
                    if (!password.equals(rePassword)) {
                        rePasswordLayout.setError(l.getString(R.string.error_invalid_repassword));
                        validated = false;
                    }
                }
                if (!validated) return;
                positiveButton.setEnabled(false);
                negativeButton.setEnabled(false);

                // The account email comes from AppSettings; the dialog has no email field.
                final String email = AppSettings.getInstance(context).email;

                Context requestContext = l;
                ApiClient.Callback callback = new ApiClient.Callback() {
                    @Override
                    public void onResult(ApiClient.Result response) {
                        // The buttons are re-enabled for every status, so the user can submit
                        // again after any outcome.
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);
                        if (response.status == 1 || response.status == 2) {
                            if (response.status == 2) {
                                ConnectionErrorDialog.show(l);
                            } else if (response.status == 1) {
                                // The stored password changes only after the server returns 1.
                                // That keeps it in step with the local old-password check on the
                                // next change.
                                AppSettings.getInstance(context.getApplicationContext()).setPassword(password);
                                clearFields(PasswordPreference.this);
                                dismissDialog();
                            }
                        } else {
                            // Any status besides 1 and 2 is shown against the old password field,
                            // even though it passed the local check.
                            oldPasswordLayout.setError(l.getString(R.string.error_incorrect_password));
                        }
                    }
                };
                ApiClient.requestQueue = RequestQueues.newRequestQueue(requestContext);
                ChangePasswordRequest request = new ChangePasswordRequest(new ChangePasswordResponseListener(callback),
                        new ChangePasswordErrorListener(callback), email, oldPassword, password);
                ApiClient.requestQueue.add(request);
            }
        };

        negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearFields(PasswordPreference.this);
            }
        };
    }

    /**
     * Resets the three inputs and their errors and drops focus from the dialog; an exception while
     * clearing focus is ignored.
     */
    public static void clearFields(PasswordPreference preference) {
        preference.oldPasswordInput.getText().clear();
        preference.passwordInput.getText().clear();
        preference.rePasswordInput.getText().clear();
        preference.oldPasswordLayout.setError(null);
        preference.passwordLayout.setError(null);
        preference.rePasswordLayout.setError(null);

        try {
            View view = preference.dialog.getCurrentFocus();
            if (view != null) view.clearFocus();
        } catch (Exception ignored) {
        }
    }
}
