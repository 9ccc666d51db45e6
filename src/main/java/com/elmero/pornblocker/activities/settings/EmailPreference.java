/*
 * A settings dialog that lets the user change their account email address. After the framework
 * builds the dialog from the pref_email_input layout, showDialog finds the three input fields,
 * styles both buttons and replaces the positive button's click handler. That handler checks the
 * input with checkInputs, locks the buttons while Api.ChangeEmail runs, and only on an OK response
 * saves the new address in Storage, notifies the change listener and closes the dialog. The input
 * fields are set only once showDialog has run, so checkInputs and the callback depend on that
 * order.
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

public class EmailPreference extends DialogPreference {

	private TextInputEditText oldEmail;
	private TextInputEditText newEmail;
	private TextInputEditText newReEmail;
	private Context context;
	private String Tag = "PureWeb_EmailChanger";
	private AlertDialog alertDialog;

	public EmailPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;


		// The framework never stores a value for this key; the address is written through
		// Storage.setEmail instead.
		setPersistent(false);
		setDialogLayoutResource(R.layout.pref_email_input);
	}


	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Must follow super.showDialog, because getButton returns null for an AlertDialog that has
		// not been shown yet.
		alertDialog = (AlertDialog) getDialog();
		oldEmail = (TextInputEditText) alertDialog.findViewById(R.id.pref_old_email_textinput);
		newEmail = (TextInputEditText) alertDialog.findViewById(R.id.pref_email_textinput);
		newReEmail = (TextInputEditText) alertDialog.findViewById(R.id.pref_reemail_textinput);

		// Taps outside the dialog do not close it, so only the buttons or a dismiss call end it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setIcon(R.drawable.ic_mail_outline_black_24dp);


		final Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		final Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);

		negativeButton.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
		positiveButton.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
		negativeButton.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Sets a 20-pixel left margin to separate the positive button from the negative one.
		params.setMargins(20, 0, 0, 0);
		positiveButton.setLayoutParams(params);
		positiveButton.setTextColor(Color.WHITE);

		// Replaces the default handler so the dialog stays open until the server accepts the change
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				final String oldEmailText = EmailPreference.this.oldEmail.getText().toString();
				final String email = EmailPreference.this.newEmail.getText().toString();
				String reEmail = EmailPreference.this.newReEmail.getText().toString();
				// checkInputs has already marked the failing field, so returning here simply
				// leaves the dialog open.
				if (!checkInputs(oldEmailText, email, reEmail)) {
					return;
				}

				// Neither button can be pressed until processFinish turns them back on, so the
				// request can't be sent twice or the dialog cancelled mid-request.
				positiveButton.setEnabled(false);
				negativeButton.setEnabled(false);

				// Sends the typed old address, the stored password and the new address; the result
				// arrives in processFinish.
				Api.ChangeEmail(oldEmailText, Storage.Password, email, getContext(), new Api.onApiStringResponse() {
					@Override
					public void processFinish(Api.ApiResponse response) {
						positiveButton.setEnabled(true);
						negativeButton.setEnabled(true);

						// A network error keeps the dialog open with a toast so the user can
						// retry; OK saves and closes; every other status is shown as the new
						// address already being taken.
						if (response.getStatus() == Api.ApiResponse.OK || response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
							if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
								Toasts.NetworkError(getContext());
							} else if (response.getStatus() == Api.ApiResponse.OK) {
								Storage.setEmail(email, EmailPreference.this.context);
								// The listener's boolean result is ignored because Storage has
								// already been updated.
								callChangeListener(email);
								alertDialog.dismiss();
							}

						} else {
							newEmail.setError(getContext().getString(R.string.error_email_exists));
							newEmail.requestFocus();
						}
					}
				});


			}
		});


	}


	private boolean checkInputs(String oldEmail, String newEmail, String reEmail) {
		if (oldEmail.equals("")) {
			this.oldEmail.setError(getContext().getString(R.string.error_short_email));
			this.oldEmail.requestFocus();
			return false;
		}
		// An exact, case-sensitive match with no trimming; if Storage.Email is null, equals
		// returns false and this error is shown.
		if (!oldEmail.equals(Storage.Email)) {
			this.oldEmail.setError(getContext().getString(R.string.error_incorrect_email));
			this.oldEmail.requestFocus();
			return false;
		}


		if (newEmail.equals("")) {
			this.newEmail.setError(getContext().getString(R.string.error_short_email));
			this.newEmail.requestFocus();
			return false;
		}


		if (reEmail.equals("")) {
			this.newReEmail.setError(getContext().getString(R.string.error_short_email));
			this.newReEmail.requestFocus();
			return false;
		}


		if (!newEmail.equals(reEmail)) {
			this.newReEmail.setError(getContext().getString(R.string.error_invalid_reemail));
			this.newReEmail.requestFocus();
			return false;
		}


		return true;
	}

	/**
	 * Left empty, so closing the dialog changes nothing; the change is applied only from the API
	 * callback.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {

	}
}
