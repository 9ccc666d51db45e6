/*
 * Startup screen that gives the device an id on first run and then picks the next screen from the
 * stored login state. onCreate saves the id, wires the retry button and calls checkLoginAndRoute.
 * That method either opens login directly or calls Api.Login and branches on the status in its
 * callback. Every screen it opens starts on a cleared task, so StartActivity is not left behind
 * it. Routing reads and writes the static Storage fields, and the retry button runs
 * checkLoginAndRoute again after a network error.
 */
package com.elmero.pornblocker.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.MainActivity;
import com.elmero.pornblocker.activities.server.Api;
import com.elmero.pornblocker.activities.storage.Storage;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.UUID;

public class StartActivity extends AppCompatActivity {

    public MaterialButton retryButton;
    /**
     * Hidden by the retry handler and shown, with loadingView hidden, by the network-error
     * branches of checkLoginAndRoute.
     */
    public LinearLayout retryContainer;
    public AVLoadingIndicatorView loadingView;

    /**
     * Clears the stored email and password before opening login, so a later checkLoginAndRoute
     * takes the empty-credentials branch instead of repeating the refused login. NEW_TASK with
     * CLEAR_TASK removes the current task, so Back cannot return here.
     */
    public static void resetAndOpenLogin(StartActivity activity) {
        Storage.setPassword("", activity);
        Storage.setEmail("", activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isBlock", false);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens EnterActivity without touching stored credentials. It is used after a successful login
     * in the isPassword branch, and there also after a network error when a password is stored.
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
     * network error.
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
                // Shows the loader again before routing, because the network-error branches hide it
                // and show the retry container.
                loadingView.show();
                retryContainer.setVisibility(View.GONE);
                checkLoginAndRoute();
            }
        });

        // Called before any Storage field is read below, both by the DeviceId check and by the
        // routing.
        Storage.LoadOptions(this);
        // An empty stored id means none has been assigned yet. Once it is saved, later launches
        // skip this block and keep the same id.
        if (Storage.DeviceId.equals("")) {
            // The random UUID is the fallback and is kept when ANDROID_ID is null or the lookup
            // throws.
            String deviceId = UUID.randomUUID().toString();
            try {
                String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null) {
                    deviceId = id;
                }
            } catch (Exception e) {
            }
            Storage.setDeviceId(deviceId, this);
        }
        checkLoginAndRoute();
    }

    /**
     * Routes by stored state: missing email or password goes to login; otherwise the server login
     * runs. OK continues, a network error offers retry (or, with isPassword, enters when a
     * password is stored), and a refusal clears credentials and returns to login.
     */
    public void checkLoginAndRoute() {
        if (Storage.Password.equals("") || Storage.Email.equals("")) {
            Storage.setIsPassword(true, this);
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("isBlock", false);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (Storage.isPassword) {
            Api.Login(Storage.Email, Storage.Password, this, new Api.onApiStringResponse() {
                @Override
                public void processFinish(Api.ApiResponse response) {
                    // OK and network errors are handled here; a refusal falls through to
                    // resetAndOpenLogin.
                    if (response.getStatus() == Api.ApiResponse.OK || response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
                        if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
                            // Reads the stored password at callback time. An empty or null value
                            // shows retry instead of opening EnterActivity.
                            String password = Storage.Password;
                            if (password == null || password.equals("")) {
                                loadingView.hide();
                                retryContainer.setVisibility(View.VISIBLE);
                            } else {
                                openEnterScreen(StartActivity.this);
                            }
                        } else {
                            openEnterScreen(StartActivity.this);
                        }
                    } else {
                        resetAndOpenLogin(StartActivity.this);
                    }
                }
            });
        } else {
            Api.Login(Storage.Email, Storage.Password, this, new Api.onApiStringResponse() {
                @Override
                public void processFinish(Api.ApiResponse response) {
                    if (response.getStatus() == Api.ApiResponse.OK || response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
                        // Without isPassword, a network error only shows the retry container and
                        // never opens a screen.
                        if (response.getStatus() == Api.ApiResponse.NETWORK_ERROR) {
                            loadingView.hide();
                            retryContainer.setVisibility(View.VISIBLE);
                        } else {
                            // Only OK reaches MainActivity. Its intent carries no isBlock extra,
                            // unlike the other screens opened from here.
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
     * Starts MainActivity on a cleared task. It is called only from the OK case of the
     * non-isPassword branch.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
