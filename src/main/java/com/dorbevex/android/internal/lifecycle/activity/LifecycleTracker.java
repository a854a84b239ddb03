/*
 * Base for lifecycle trackers: holds the running flag and the listener. Subclasses call
 * setRunning, which records the new state and tells the listener. create always returns a
 * ForegroundTracker.
 */
package com.dorbevex.android.internal.lifecycle.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.dorbevex.android.DorbeVex;

public abstract class LifecycleTracker {

    private static final String TAG = DorbeVex.class.getName();

    private boolean running;
    /**
     * Package-private so subclasses can forward other events, such as resumes, to the same
     * listener.
     */
    final Listener listener;

    LifecycleTracker(Listener listener) {
        this.listener = listener;
    }

    public abstract void start();

    /**
     * Notifies the listener on every call, even when the value has not changed.
     */
    void setRunning(boolean running) {
        this.running = running;
        listener.onRunningChanged(running);
    }

    public boolean isRunning() {
        return running;
    }

    public interface Listener {
        void onRunningChanged(boolean isRunning);
        void onResumed(final Activity activity);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static LifecycleTracker create(Context context, final Listener listener) {
        return new ForegroundTracker(context, listener);
    }
}
