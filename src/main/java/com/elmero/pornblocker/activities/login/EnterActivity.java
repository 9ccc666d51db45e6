/*
 * Gates entry behind the password held in Storage. LoadOptions fills Storage, and the enter button
 * compares the typed text with Storage.Password. On a match it either starts MainActivity in a
 * fresh task or, when launched with isBlock true, just closes this screen. On a mismatch it shows
 * an error on the field. A separate link opens ForgotActivity.
 */
package com.elmero.pornblocker.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.storage.Storage;

public class EnterActivity extends AppCompatActivity
{
	public        boolean blockMode = false;
	public        String  logTag    = "PureWeb_Enter";
	public        MaterialButton          enterButton;
	public        TextView                forgotButton;
	public        TextInputEditText       passwordInput;
	public        TextInputLayout         passwordLayout;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter);

		enterButton = findViewById(R.id.enter_button);
		forgotButton = findViewById(R.id.forgot_button);
		passwordInput = findViewById(R.id.enter_password_input);
		passwordLayout = findViewById(R.id.enter_password_input_layout);

		// The isBlock extra picks which success path the enter button takes. It defaults to false
		// when the key is missing, but the starting intent must carry an extras bundle.
		blockMode = getIntent().getExtras().getBoolean("isBlock", false);
		Log.i(logTag, "remove it");
		// Must run before any click so that Storage.Password holds the saved value for the
		// comparison.
		Storage.LoadOptions(this);

		enterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				String password = passwordInput.getText().toString();
				if (password.equals(Storage.Password)) {
					// Clears the typed password before leaving, so it does not stay in the field.
					passwordInput.getText().clear();
					if (!blockMode) {
						Intent intent = new Intent(EnterActivity.this, MainActivity.class);
						// NEW_TASK with CLEAR_TASK drops the activities in the current task, this
						// one included, so Back from the main screen does not return here.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						finish();
					}
				} else {
					passwordLayout.setError(getString(R.string.error_incorrect_password));
					passwordInput.requestFocus();
				}
			}
		});

		forgotButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Intent intent = new Intent(EnterActivity.this, ForgotActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}
}
