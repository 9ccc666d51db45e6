package com.elmero.pornblocker.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.d;

import callbacks.RecoveryCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.ui.utils.AnimatedImageView;

import l2.k_2;

import network.ApiClient;
import network.RecoveryErrorListener;
import network.RecoveryRequest;
import network.RecoveryResponseListener;

public class ForgotActivity extends Activity
{
	public static final int initialValue = 0;

	public d.a_2 dialogBuilder;
	public TextInputLayout emailLayout;
	public TextView                backButton;
	public TextInputEditText       emailInput;
	public MaterialButton          sendButton;
	public AnimatedImageView progressView;
	public Boolean sendRequested = false;

	public final void setLoading(boolean loading)
	{
		if (loading) {
			progressView.startLoading();
		} else {
			progressView.stopLoading();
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
		dialogBuilder = new d.a_2(this);
		AlertController.b_2 dialogParams = dialogBuilder.a;
		dialogParams.e = dialogParams.a.getText(R.string.temporary_password_sent_short);
		dialogParams.g = dialogParams.a.getText(R.string.temporary_password_sent);
		dialogParams.n = false;
		dialogParams.c = R.drawable.ic_mail_outline_black_24dp;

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
		dialogParams.l = "Ok";
		dialogParams.m = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				openLogin(ForgotActivity.this);
			}
		};

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				sendRequested = true;

				String email = emailInput.getText().toString();
				if (email.equals("")) {
					emailLayout.setError(getString(R.string.error_invalid_email));
					emailInput.requestFocus();
				} else {
					emailLayout.setError(null);
					setLoading(true);

					RecoveryCallback loginCallback = new RecoveryCallback(ForgotActivity.this, ForgotActivity.this);
					ApiClient.requestQueue = k_2.a(ForgotActivity.this);
					RecoveryRequest recoverPost = new RecoveryRequest(new RecoveryResponseListener(loginCallback), new RecoveryErrorListener(loginCallback), email);
					ApiClient.requestQueue.a(recoverPost);
				}
			}
		});
	}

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
