/*
 * Holds one launchable app's package name, label, blocked flag and optional icon. The package name
 * is its identity: equals and both DiffUtil callbacks compare only that field, so two instances
 * for the same package match even when label, icon or blocked state differ. The one-argument
 * constructor makes the bare entries that AppsHelper keeps in its blocked list.
 */
package com.elmero.pornblocker.activities.apps;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

public class App {
    public String app;
    public String appName;
    public boolean isBlocked = false;
    public Drawable icon;
    String Tag = "PureWeb_Word";

    /**
     * Used by AppsAdapter's list diff. Because areContentsTheSame also checks only the package, a
     * row whose blocked flag or label alone changed counts as unchanged and is not rebound by the
     * diff.
     */
    public static DiffUtil.ItemCallback<App> DIFF_CALLBACK = new DiffUtil.ItemCallback<App>() {
        @Override
        public boolean areItemsTheSame(@NonNull App oldApp, @NonNull App newApp) {
            return oldApp.app.equals(newApp.app);
        }

        @Override
        public boolean areContentsTheSame(@NonNull App oldApp, @NonNull App newApp) {
            return oldApp.app.equals(newApp.app);
        }
    };


    public App(String app, String displayName, Drawable image, boolean isBlocked) {
        this.app = app;
        this.appName = displayName;
        this.isBlocked = isBlocked;
        this.icon = image;

    }

    public App(String app, String appName, boolean isBlocked) {
        this.app = app;
        this.appName = appName;
        this.isBlocked = isBlocked;

    }

    /**
     * Leaves appName null and isBlocked false; the blocked list is matched only by package, so
     * nothing else is filled in.
     */
    public App(String app) {
        this.app = app;
    }

    public String getApp() {
        return this.app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isBlocked() {
        return this.isBlocked;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    @Override
    public boolean equals(Object o) {

        boolean result = false;

        // Only the exact App class qualifies, so a subclass instance never equals an App even with
        // the same package.
        if (o == null || o.getClass() != getClass()) {
            result = false;
        } else {
            App p = (App) o;
            if (this.app.equals(p.app)) {
                result = true;
            }
        }

        return result;
    }
}
