/*
 * Full-screen overlay that covers a blocked app until the user either goes to the home screen or
 * enters the stored password. Each instance inflates its layout once; show adds it to the window
 * manager and close removes it. isShowing stops the view from being removed twice. The shared
 * isShowingBlockedView flag mirrors the window, so the service stops list checks while the overlay
 * is up. A correct password calls UnBlock, which exempts the last blocked package.
 */
package com.elmero.pornblocker.activities.accessibilityService;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.elmero.pornblocker.R;
import com.elmero.pornblocker.activities.storage.Storage;

public class BlockedView {
    private Context context;
    private View blockedView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private TextInputEditText pwdInput;
    private LinearLayout mainLayout;
    private boolean isShowing = false;

    public BlockedView(Context context) {
        this.context = context;
        // Loads the stored options so Storage.Password is current when the input is compared.
        Storage.LoadOptions(context);

        // A service context has no app theme, which the Material views of the layout need.
        blockedView = View.inflate(new ContextThemeWrapper(context, R.style.AppTheme), R.layout.view_blocked, null);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int windowType;
        // Accessibility overlays exist from API 22; older versions use the phone window type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            windowType = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        else
            windowType = WindowManager.LayoutParams.TYPE_PHONE;

        // Fills the screen, lays out over the system bars, and uses a translucent format so the
        // layout's own transparency shows through.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Hides the navigation bar; in sticky immersive mode it returns only briefly after a
        // swipe.
        blockedView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        mainLayout = blockedView.findViewById(R.id.main_layout);
        pwdInput = blockedView.findViewById(R.id.enter_password_input);

        Button closeButton = blockedView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes home before removing the overlay, so the blocked app is not uncovered.
                minimizeAllApps();
                close();
            }
        });

        Button enterButton = blockedView.findViewById(R.id.enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryUnblock();
            }
        });
    }

    /**
     * Call once per instance; the service creates a new BlockedView for each block.
     */
    public void show() {
        isShowing = true;
        AccessibilityServiceHelper.isShowingBlockedView = true;
        windowManager.addView(blockedView, params);
    }

    private void tryUnblock() {
        try {
            // Exact, case-sensitive match. The input is cleared before unblocking, so the password
            // does not stay in the view.
            if (pwdInput.getText().toString().equals(Storage.Password)) {
                pwdInput.getText().clear();
                AccessibilityServiceHelper.UnBlock();
                close();
            } else {
                pwdInput.setError(context.getString(R.string.error_incorrect_password));
                pwdInput.requestFocus();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing unless this instance's view is attached.
     */
    private void close() {
        if (isShowing) {
            windowManager.removeView(blockedView);
            AccessibilityServiceHelper.isShowingBlockedView = false;
            isShowing = false;
        }
    }

    private void minimizeAllApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the context is a service, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
