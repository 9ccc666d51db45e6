/*
 * Requests password recovery for an email and, on success, shows a notice that cannot be cancelled
 * and whose OK button leads to the login screen. The send button only checks that the field is
 * non-empty, then sets sendRequested, shows the spinner and calls Api.Recover. The callback hides
 * the spinner and branches on the status to the dialog, a network toast or an email error.
 * sendRequested then changes Back from a plain finish to opening the login screen.
 */
package com.elmero.pornblocker.activities.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.utils.Toasts;
import com.wang.avi.AVLoadingIndicatorView;

public class ForgotActivity extends AppCompatActivity
{
	public AlertDialog.Builder dialogBuilder;
	public TextInputLayout emailLayout;
	public TextView                backButton;
	public TextInputEditText       emailInput;
	public MaterialButton          sendButton;
	public AVLoadingIndicatorView progressView;
	/**
	 * Starts false and is set true on any send tap, even one rejected for an empty email.
	 */
	public Boolean sendRequested = false;

	/**
	 * Disabling the send button while a request runs keeps a second request from starting before
	 * the first one answers.
	 */
	public final void setLoading(boolean loading)
	{
		if (loading) {
			progressView.show();
		} else {
			progressView.hide();
		}

		sendButton.setEnabled(!loading);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);

		progressView = findViewById(R.id.login_progress);

		backButton = findViewById(R.id.back_button);
		emailInput = findViewById(R.id.enter_email_input);
		sendButton = findViewById(R.id.forgot_send_button);
		emailLayout = findViewById(R.id.enter_email_input_layout);

		// Dialog parameters: title, message, not cancelable, icon
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.temporary_password_sent_short);
		dialogBuilder.setMessage(R.string.temporary_password_sent);
		// Because the dialog cannot be cancelled, it can only be left through OK, which always
		// calls openLogin.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setIcon(R.drawable.ic_mail_outline_black_24dp);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if(!sendRequested)
					finish();
				else
					openLogin(ForgotActivity.this);
			}
		});

		// Positive button
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				openLogin(ForgotActivity.this);
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				// Set before validation, so even a tap with an empty email makes Back open the
				// login screen afterwards.
				sendRequested = true;

				String email = emailInput.getText().toString();
				if (email.equals("")) {
					emailLayout.setError(getString(R.string.error_invalid_email));
					emailInput.requestFocus();
				} else {
					emailLayout.setError(null);
					setLoading(true);

					Api.Recover(email, ForgotActivity.this, new Api.onApiStringResponse()
					{
						@Override
						public void processFinish(Api.ApiResponse response)
						{
							setLoading(false);
							if (response.getStatus() == Api.ApiResponse.OK) {
								// Each call to show() on the builder creates and shows a new
								// dialog.
								dialogBuilder.show();
							} else if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
								Toasts.NetworkError(ForgotActivity.this);
							} else {
								// Any status other than OK and NETWORK_ERROR is reported as an
								// invalid email.
								emailLayout.setError(getString(R.string.error_invalid_email));
								emailInput.requestFocus();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Starts LoginActivity with isBlock set to false in a cleared new task, so Back from the login
	 * screen does not return here.
	 */
	public static void openLogin(ForgotActivity forgotActivity)
	{
		Intent loginIntent = new Intent(forgotActivity, LoginActivity.class);
		Bundle    extras      = new Bundle();
		extras.putBoolean("isBlock", false);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		loginIntent.putExtras(extras);
		forgotActivity.startActivity(loginIntent);
	}
}
