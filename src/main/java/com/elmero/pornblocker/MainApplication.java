/*
 * Registers a custom WorkManager configuration for the app process, raising WorkManager's minimum
 * log level to INFO.
 */
package com.elmero.pornblocker;

import android.app.Application;

import androidx.work.Configuration;

public class MainApplication extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }
}
