/*
 * A settings dialog that lets the user change their account password. showDialog runs after the
 * framework builds the dialog from the pref_password_input layout; it finds the three input
 * fields, styles the buttons and takes over the positive button's click. The click handler runs
 * checkInputs, locks both buttons while Api.Change runs with the stored email, and on an OK
 * response saves the new password through Storage.setPassword and closes the dialog. The old
 * password is checked only for being non-empty here; whether it is correct is decided by the
 * server response.
 */
package com.elmero.pornblocker.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Toasts;

public class PasswordPreference extends DialogPreference {

	private int mDialogLayoutResId = R.layout.pref_password_input;
	private TextInputEditText oldPassword;
	private TextInputEditText newPassword;
	private TextInputEditText newRePassword;
	private AlertDialog alertDialog;
	private Context context;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Nothing is saved under this preference's key; the new password goes through
		// Storage.setPassword.
		setPersistent(false);
		setDialogLayoutResource(R.layout.pref_password_input);
	}


	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Valid only after super.showDialog, since the buttons and views exist once the dialog is
		// shown.
		alertDialog = (AlertDialog) getDialog();

		oldPassword = (TextInputEditText) alertDialog.findViewById(R.id.pref_old_password_textinput);
		newPassword = (TextInputEditText) alertDialog.findViewById(R.id.pref_password_textinput);
		newRePassword = (TextInputEditText) alertDialog.findViewById(R.id.pref_repassword_textinput);

		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setIcon(R.drawable.ic_lock_outline_black_24dp);


		final Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		final Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gives the positive button a 20-pixel left margin from the negative button.
		params.setMargins(20, 0, 0, 0);
		negativeButton.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
		positiveButton.setLayoutParams(params);

		positiveButton.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
		negativeButton.setTextColor(Color.WHITE);
		positiveButton.setTextColor(Color.WHITE);

		// Replaces the default handler so the dialog stays open until the server accepts the change
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final String oldPasswordText = PasswordPreference.this.oldPassword.getText().toString();
				final String pass = PasswordPreference.this.newPassword.getText().toString();
				String rePassword = PasswordPreference.this.newRePassword.getText().toString();
				// On failure checkInputs has already marked a field, and the dialog stays open for
				// correction.
				if (!checkInputs(oldPasswordText, pass, rePassword)) {
					return;
				}

				// Both buttons stay locked until processFinish runs, which prevents duplicate
				// requests and cancelling mid-request.
				positiveButton.setEnabled(false);
				negativeButton.setEnabled(false);

				// The account is identified by Storage.Email, and the typed old password is sent
				// for the server to verify.
				Api.Change(Storage.Email, oldPasswordText, pass, getContext(), new Api.onApiStringResponse() {
					@Override
					public void processFinish(Api.ApiResponse response) {
						positiveButton.setEnabled(true);
						negativeButton.setEnabled(true);
						// A network error shows a toast and keeps the dialog open; OK saves and
						// closes; any other status is reported as a wrong old password. Unlike the
						// email dialog, no change listener is called here.
						if (response.getStatus() == Api.ApiResponse.OK || response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
							if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
								Toasts.NetworkError(getContext());
							} else if (response.getStatus() == Api.ApiResponse.OK) {
								Storage.setPassword(pass, PasswordPreference.this.context);
								alertDialog.dismiss();
							}

						} else {
							oldPassword.setError(getContext().getString(R.string.error_incorrect_password));
							oldPassword.requestFocus();
						}

					}
				});

			}
		});


	}


	/**
	 * Fields are checked in order and only the first failure is flagged. For example, old "a", new
	 * "b1" and re-entry "b2" pass the three emptiness checks and fail only the final comparison.
	 */
	private boolean checkInputs(String oldPass, String newPass, String rePass) {
		if (oldPass.equals("")) {
			this.oldPassword.setError(getContext().getString(R.string.error_invalid_password));
			this.oldPassword.requestFocus();
			return false;
		}
		if (newPass.equals("")) {
			this.newPassword.setError(getContext().getString(R.string.error_invalid_password));
			this.newPassword.requestFocus();
			return false;
		}
		if (rePass.equals("")) {
			this.newRePassword.setError(getContext().getString(R.string.error_invalid_password));
			this.newRePassword.requestFocus();
			return false;
		}
		if (!newPass.equals(rePass)) {
			this.newRePassword.setError(getContext().getString(R.string.error_invalid_repassword));
			this.newRePassword.requestFocus();
			return false;
		}


		return true;
	}

	/**
	 * Empty on purpose of effect: closing applies nothing, because the change is committed only
	 * from the API callback.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

	}

}
