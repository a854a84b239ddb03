/*
 * Tracks whether the app has a started activity by counting onActivityStarted and
 * onActivityStopped calls through the application's lifecycle callbacks. When the count goes from
 * 0 to 1 it reports running true, and when it returns to 0 it reports false. Each resume is also
 * passed to the listener. start must be called to register the callbacks.
 */
package com.dorbevex.android.internal.lifecycle.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.utils.Logger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ForegroundTracker extends LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = DorbeVex.class.getName();

    private final Context context;
    private int activityCount = 0;

    public ForegroundTracker(final Context context, final Listener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        ((Application) context.getApplicationContext())
            .registerActivityLifecycleCallbacks(this);

        // In CORDOVA mode the count starts at 1 inside start(), so running is reported true before
        // any activity start arrives.
        if (DeviceInfo.getMode().equals(DeviceInfo.Mode.CORDOVA)) {
            incrementCount();
        }
    }

    public void incrementCount() {
        activityCount++;
        // Only the 0 to 1 step notifies. For example, a second start takes the count to 2 with no
        // callback.
        if (activityCount == 1) {
            setRunning(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Nothing to do
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.log(TAG, "onActivitySResumed(" + activity + ") : " + activityCount);
        listener.onResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        incrementCount();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Nothing to do
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going below zero when stops outnumber starts.
        if (activityCount > 0) {
            activityCount--;
        }
        Logger.log(TAG, "onActivityStopped(" + activity + ") : " + activityCount);
        // Also true when the count was already 0 before this stop, so setRunning(false) can be
        // reported again.
        if (activityCount == 0) {
            setRunning(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Nothing to do
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Nothing to do
    }
}
