/*
 * Caches the user's opt-in flag, read once from shared preferences when AnalyticsSdk.initialize
 * calls create before DorbeVex.init. isOptedIn then returns that cached value, so a repeated
 * initialize attempt is the only shown way to reread it.
 */
package com.talmetec;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Holds the opt-out status read at initialization.
 */
/*package*/ class OptOutConfig {

    private static final String TAG = "com.a.a";

    private Context context;
    private boolean optedIn;
    private boolean autoStartEnabled;

    private OptOutConfig(@NonNull Context context, @NonNull AnalyticsSdk.InitOptions options) {
        this.context = context;

        // When nothing is stored under the key, the InitOptions default decides. The base
        // InitOptions returns true, so it yields optedIn true.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("followanalytics.configuration", Context.MODE_PRIVATE);
        // Use preference "followanalytics.configuration.optout" with default = "is opt-in by default"
        optedIn = preferences.getBoolean("followanalytics.configuration.optout", options.isOptInByDefault());
        autoStartEnabled = options.isAutoStartEnabled();
    }

    @NonNull
    /*package*/ static OptOutConfig create(@NonNull Context context, @NonNull AnalyticsSdk.InitOptions options) {
        return new OptOutConfig(context, options);
    }

    @WorkerThread
    /*package*/ synchronized boolean isOptedIn() {
        return optedIn;
    }

}
