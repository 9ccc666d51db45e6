package com.elmero.pornblocker.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.ui.MainActivity;

import base.BaseActivity;

import api.ApiClient;

import prefs.AppSettings;

import java.util.UUID;

public class StartActivity extends BaseActivity {

    public static final int NO_FLAG = 0;

    public MaterialButton retryButton;
    public LinearLayout retryContainer;
    public LottieAnimationView loadingView;

    /**
     * Clears the stored credentials before opening login, so the next checkLoginAndRoute sees an
     * empty password and goes straight to LoginActivity instead of retrying the login call.
     */
    public static void resetAndOpenLogin(StartActivity activity) {
        AppSettings.getInstance(activity).setPassword("");
        AppSettings.getInstance(activity).setEmail("");
        Intent intent = new Intent(activity, LoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isBlock", false);
        intent.putExtras(extras);
        // NEW_TASK with CLEAR_TASK replaces the whole back stack, so Back from the next screen
        // cannot return to this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens EnterActivity with isBlock false, clearing the task as the login route does; stored
     * credentials are kept.
     */
    public static void openEnterScreen(StartActivity activity) {
        Intent intent = new Intent(activity, EnterActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isBlock", false);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Creates a device id once, then routes. The retry button re-runs the same routing after a
     * status 2 result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        retryButton = findViewById(R.id.start_retry_button);
        retryContainer = findViewById(R.id.start_retry_container);
        loadingView = findViewById(R.id.loader);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the loader again before routing, because the status 2 branches hide it and
                // show the retry container.
                loadingView.setVisibility(View.VISIBLE);
                retryContainer.setVisibility(View.GONE);
                checkLoginAndRoute();
            }
        });

        // An empty deviceId means none has been stored yet; a stored id is never replaced.
        if (AppSettings.getInstance(getApplicationContext()).deviceId.equals("")) {
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            // The random UUID is the fallback when ANDROID_ID is null or reading it throws.
            String deviceId = UUID.randomUUID().toString();
            try {
                String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null) {
                    deviceId = id;
                }
            } catch (Exception e) {
            }
            settings.deviceId = deviceId;
            // Saved under "deviceid" so later starts find it and skip this block.
            settings.saveString("deviceid", deviceId);
        }
        checkLoginAndRoute();
    }

    /**
     * Routes by stored state: missing email or password goes to login; otherwise the server login
     * runs. Status 1 continues, status 2 offers retry (or, with passwordEnabled, enters when a
     * password is stored), and any other status clears credentials and returns to login.
     */
    public void checkLoginAndRoute() {
        if (AppSettings.getInstance(getApplicationContext()).password.equals("") || AppSettings.getInstance(this).email.equals("")) {
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            // The assignment inside the call sets passwordEnabled to true in memory and persists
            // the same value under "ispassword".
            settings.saveBoolean("ispassword", settings.passwordEnabled = Boolean.TRUE);
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("isBlock", false);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (AppSettings.getInstance(getApplicationContext()).passwordEnabled) {
            ApiClient.login(AppSettings.getInstance(getApplicationContext()).email, AppSettings.getInstance(this).password, this, new ApiClient.Callback() {
                @Override
                public void onResult(ApiClient.Result response) {
                    // Status 1 and 2 are handled here; every other status falls through to
                    // resetAndOpenLogin.
                    if (response.status == 1 || response.status == 2) {
                        if (response.status == 2) {
                            String password = AppSettings.getInstance(getApplicationContext()).password;
                            // The password was non-empty when the request was sent, so this branch
                            // is reached only if it changed while the request was pending.
                            if (password == null || password.equals("")) {
                                loadingView.setVisibility(View.GONE);
                                retryContainer.setVisibility(View.VISIBLE);
                            } else {
                                openEnterScreen(StartActivity.this);
                            }
                        } else if (response.status == 1) {
                            // An empty value leaves the subscription days unchanged; a non-numeric
                            // value makes parseInt throw.
                            if (!response.value.equals(""))
                                AppSettings.getInstance(StartActivity.this).setSubscriptionDays(Integer.parseInt(response.value));

                            // initialize() runs only on the first successful login, while
                            // initialized is still false.
                            if (!AppSettings.getInstance(StartActivity.this).initialized) {
                                AppSettings.getInstance(StartActivity.this).initialize();
                            }
                            openEnterScreen(StartActivity.this);
                        }
                    } else {
                        resetAndOpenLogin(StartActivity.this);
                    }
                }
            });
        } else {
            ApiClient.login(AppSettings.getInstance(this).email, AppSettings.getInstance(this).password, this, new ApiClient.Callback() {
                @Override
                public void onResult(ApiClient.Result response) {
                    if (response.status == 1 || response.status == 2) {
                        // Without passwordEnabled, status 2 only shows the retry container and
                        // never opens a screen.
                        if (response.status == 2) {
                            loadingView.setVisibility(View.GONE);
                            retryContainer.setVisibility(View.VISIBLE);
                        } else if (response.status == 1) {
                            if (!response.value.equals(""))
                                AppSettings.getInstance(StartActivity.this).setSubscriptionDays(Integer.parseInt(response.value));

                            if (!AppSettings.getInstance(StartActivity.this).initialized) {
                                AppSettings.getInstance(StartActivity.this).initialize();
                            }
                            openMainScreen();
                        }
                    } else {
                        resetAndOpenLogin(StartActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Opens MainActivity in a fresh task.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
