/*
 * Hosts the sign-in and sign-up forms in one container and slides between them with showForm,
 * which also wipes every field and error. Each submit button validates the input locally, turns on
 * loading, and calls Api.Login or Api.Register with a callback built by loginResponse. On OK,
 * finishLogin saves the email and password to Storage, starts the trial clock once, and either
 * closes the task in block mode or opens the main screen in a fresh task. onCreate also uses the
 * stored email and password to decide whether to show the privacy dialog or to hide the sign-up
 * entry points.
 */
package com.elmero.pornblocker.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Toasts;
import com.elmero.pornblocker.activities.utils.Utils;
import com.wang.avi.AVLoadingIndicatorView;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * Set from the isBlock extra in onCreate. finishLogin reads it to choose between closing the
	 * task and opening MainActivity.
	 */
	public boolean blockMode = false;
	public LinearLayout              signInSignUpContainer;
	public ScrollView                signInContainer;
	public ScrollView                signUpContainer;
	public TextInputEditText signInEmailInput;
	public TextInputEditText       signInPasswordInput;
	public TextInputEditText       signUpEmailInput;
	public TextInputEditText       signUpPasswordInput;
	public TextInputEditText       signUpRepasswordInput;
	public TextInputLayout         signInEmailLayout;
	public TextInputLayout         signInPasswordLayout;
	public TextInputLayout         signUpEmailLayout;
	public TextInputLayout         signUpPasswordLayout;
	public TextInputLayout         signUpRepasswordLayout;
	public FloatingActionButton    signInButton;
	public FloatingActionButton    signUpButton;
	public TextView                emailToSignInButton;
	public TextView                emailToSignUpButton;
	public AVLoadingIndicatorView progressView;

	/**
	 * Empties the fields and errors of both forms. showForm and finishLogin call it so that no
	 * typed text or stale error survives a form switch or a finished login.
	 */
	public final void clearInputs()
	{
		signInEmailInput.getText().clear();
		signInPasswordInput.getText().clear();

		signUpEmailInput.getText().clear();
		signUpPasswordInput.getText().clear();
		signUpRepasswordInput.getText().clear();

		signInEmailLayout.setError(null);
		signInPasswordLayout.setError(null);

		signUpEmailLayout.setError(null);
		signUpPasswordLayout.setError(null);
		signUpRepasswordLayout.setError(null);
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		TextView tosText;
		TextView forgotButton;
		TextView signUpText;
		TextView signInText;

		tosText = findViewById(R.id.tos_text);
		forgotButton = findViewById(R.id.login_forgot_button);
		signInSignUpContainer = findViewById(R.id.sign_in_sign_up_container);
		signInContainer = findViewById(R.id.sign_in_container);
		signUpContainer = findViewById(R.id.sign_up_container);
		progressView = findViewById(R.id.login_progress);
		signUpText = findViewById(R.id.sign_up_text);
		signInText = findViewById(R.id.sign_in_text);
		signInEmailInput = findViewById(R.id.sign_in_email);
		signInPasswordInput = findViewById(R.id.sign_in_password);
		signUpEmailInput = findViewById(R.id.sign_up_email);
		signUpPasswordInput = findViewById(R.id.sign_up_password);
		signUpRepasswordInput = findViewById(R.id.sign_up_repassword);
		signInEmailLayout = findViewById(R.id.sign_in_email_layout);
		signInPasswordLayout = findViewById(R.id.sign_in_password_layout);
		signUpEmailLayout = findViewById(R.id.sign_up_email_layout);
		signUpPasswordLayout = findViewById(R.id.sign_up_password_layout);
		signUpRepasswordLayout = findViewById(R.id.sign_up_repassword_layout);
		signInButton = findViewById(R.id.email_sign_in_button);
		signUpButton = findViewById(R.id.email_sign_up_button);
		emailToSignInButton = findViewById(R.id.email_to_sign_in_button);
		emailToSignUpButton = findViewById(R.id.email_to_sign_up_button);
		// The starting intent must carry an extras bundle. isBlock falls back to false when the
		// key is absent.
		blockMode = getIntent().getExtras().getBoolean("isBlock", false);
		// Loads Storage.Email and Storage.Password, which the dialog check at the end of onCreate
		// reads.
		Storage.LoadOptions(this);

		tosText.setMovementMethod(LinkMovementMethod.getInstance());

		forgotButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Intent intent = new Intent(LoginActivity.this, ForgotActivity.class);
				startActivity(intent);
			}
		});

		emailToSignUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showForm(LoginActivity.this, false);
			}
		});

		emailToSignInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showForm(LoginActivity.this, true);
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Errors are reset first, so only the problems from this tap stay visible.
				signUpEmailLayout.setError(null);
				signUpPasswordLayout.setError(null);
				signUpRepasswordLayout.setError(null);

				String email      = signUpEmailInput.getText().toString();
				String password   = signUpPasswordInput.getText().toString();
				String repassword = signUpRepasswordInput.getText().toString();

				// Each failed check overwrites focusView, so the last failing check wins. For
				// example, with an empty password and a repeat of abc, all three checks can fail
				// and focus lands on the repeat field.
				boolean cancel = false;
				View    focusView = null;

				// Check that the user entered a password.
				if (TextUtils.isEmpty(password)) {
					signUpPasswordLayout.setError(getString(R.string.error_invalid_password));
					focusView = signUpPasswordInput;
					cancel = true;
				}

				// Check for a valid email address.
				if (TextUtils.isEmpty(email)) {
					signUpEmailLayout.setError(getString(R.string.error_field_required));
					focusView = signUpEmailInput;
					cancel = true;
				} else if (!email.contains("@") || email.contains(" ")) {
					signUpEmailLayout.setError(getString(R.string.error_invalid_email));
					focusView = signUpEmailInput;
					cancel = true;
				}

				// An empty password with an empty repeat passes this check, but the empty password
				// was already caught above.
				if (!password.equals(repassword)) {
					signUpRepasswordLayout.setError(getString(R.string.error_invalid_repassword));
					focusView = signUpRepasswordInput;
					cancel = true;
				}

				// focusView is non-null whenever cancel is true, because every branch that sets
				// cancel also sets focusView.
				if (cancel) {
					// There was an error;
					focusView.requestFocus();
				} else {
					setLoading(true);
					// A rejected sign-up puts the email-exists text on the email field.
					Api.Register(email, password, LoginActivity.this,
						loginResponse(email, password, signUpEmailLayout, signUpEmailInput, R.string.error_email_exists));
				}
			}
		});

		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				signInEmailLayout.setError(null);
				signInPasswordLayout.setError(null);

				String email    = signInEmailInput.getText().toString();
				String password = signInPasswordInput.getText().toString();

				// Same checks as sign-up without the repeat check. Here the email check runs last,
				// so a bad email takes focus over an empty password.
				boolean cancel = false;
				View    focusView = null;

				// Check that the user entered a password.
				if (TextUtils.isEmpty(password)) {
					signInPasswordLayout.setError(getString(R.string.error_invalid_password));
					focusView = signInPasswordInput;
					cancel = true;
				}

				// Check for a valid email address.
				if (TextUtils.isEmpty(email)) {
					signInEmailLayout.setError(getString(R.string.error_field_required));
					focusView = signInEmailInput;
					cancel = true;
				} else if (!email.contains("@") || email.contains(" ")) {
					signInEmailLayout.setError(getString(R.string.error_invalid_email));
					focusView = signInEmailInput;
					cancel = true;
				}

				if (cancel) {
					// There was an error;
					focusView.requestFocus();
				} else {
					setLoading(true);
					// A rejected sign-in is shown as an incorrect password on the password field.
					Api.Login(email, password, LoginActivity.this,
						loginResponse(email, password, signInPasswordLayout, signInPasswordInput, R.string.error_incorrect_password));
				}
			}
		});

		// The privacy dialog appears when the stored email is empty or the stored password is
		// non-empty. Only when an email is stored and the password is empty is the dialog skipped;
		// in that case the sign-up button and its link are hidden, leaving only sign-in.
		if (Storage.Email.equals("") || !Storage.Password.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

			// Dialog parameters: custom layout, not cancelable
			builder.setView(R.layout.dialog_privacy);
			builder.setCancelable(false);

			final AlertDialog dialog = builder.create();
			// The dialog is shown before findViewById is called, because the views of its custom
			// layout only exist once it has been shown.
			dialog.show();
			dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					dialog.dismiss();
				}
			});
		} else {
			signUpButton.setVisibility(View.INVISIBLE);
			emailToSignUpButton.setVisibility(View.INVISIBLE);
		}

	}

	// Answers a sign-up or sign-in: the main screen on success, a toast on a network error,
	// otherwise the given error on the given field.
	public final Api.onApiStringResponse loginResponse(final String email, final String password, final TextInputLayout errorLayout, final TextInputEditText errorInput, final int errorText)
	{
		// A new callback is built for each submit and captures the typed email and password, so
		// finishLogin saves exactly the values the server accepted.
		return new Api.onApiStringResponse()
		{
			@Override
			public void processFinish(Api.ApiResponse response)
			{
				// Loading ends before the status is checked, so the buttons are re-enabled on
				// every outcome.
				setLoading(false);
				if (response.getStatus() == Api.ApiResponse.OK) {
					finishLogin(LoginActivity.this, email, password);
				} else if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
					Toasts.NetworkError(LoginActivity.this);
				} else {
					errorLayout.setError(getString(errorText));
					errorInput.requestFocus();
				}
			}
		};
	}

	/**
	 * Both submit buttons are disabled while a request runs, so neither form can send a second
	 * request in the meantime.
	 */
	public final void setLoading(boolean loading)
	{
		if (loading) {
			progressView.show();
		} else {
			progressView.hide();
		}

		signInButton.setEnabled(!loading);
		signUpButton.setEnabled(!loading);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}

	// Показывает форму авторизации или регистрации
	public static void showForm(LoginActivity loginActivity, boolean showSignIn)
	{
		// Sign-in slides from the left and sign-up from the right. Only the transition for the
		// form being shown is started, and it animates the visibility changes made just after it.
		Transition slideIn = new Slide(Gravity.LEFT);
		// Both slides last 100 ms.
		slideIn.setDuration(100);
		slideIn.addTarget(loginActivity.signInContainer);
		Transition slideUp = new Slide(Gravity.RIGHT);
		slideUp.setDuration(100);
		slideUp.addTarget(loginActivity.signUpContainer);
		if (showSignIn) {
			TransitionManager.beginDelayedTransition(loginActivity.signInSignUpContainer, slideIn);
		} else {
			TransitionManager.beginDelayedTransition(loginActivity.signInSignUpContainer, slideUp);
		}
		loginActivity.signInContainer.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
		loginActivity.signUpContainer.setVisibility(!showSignIn ? View.VISIBLE : View.GONE);
		// Switching forms always wipes both forms, including the one being hidden.
		loginActivity.clearInputs();
	}

	// Завершает авторизацию или регистрацию:
	// - запускает основную активити
	public static void finishLogin(LoginActivity loginActivity, String userEmail, String userPassword)
	{
		// Сохраняем данные авторизации и регистрации
		Storage.setEmail(userEmail, loginActivity);
		Storage.setPassword(userPassword, loginActivity);
		// The 7-day trial starts with the first successful sign-in or sign-up, and only once.
		if (Storage.TrialStartTime == 0) {
			// Because the check reads Storage.TrialStartTime, a non-zero value left by any earlier
			// login keeps the original start time.
			Storage.setTrialStartTime(Utils.GetUnixTime(), loginActivity);
		}
		// Очищаем поля
		loginActivity.clearInputs();
		// Если вход был для блокировки, закрываем задачу
		if (loginActivity.blockMode) {
			// Closes this activity and removes its task from recents, so in block mode the main
			// screen is never opened.
			loginActivity.finishAndRemoveTask();
		} else {
			// иначе запускаем основную активити
			Intent mainIntent = new Intent(loginActivity, MainActivity.class);
			// Clears the login screen from the task, so Back from MainActivity does not return
			// here.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			loginActivity.startActivity(mainIntent);
		}
	}
}
