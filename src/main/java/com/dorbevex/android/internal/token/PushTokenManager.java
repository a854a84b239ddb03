/*
 * Keeps the push notification token last sent to the server, and the time it was sent, in private
 * shared preferences so both survive restarts. registerToken compares an incoming token with the
 * stored one and sends it through updateToken only when it differs or the one-hour cooldown has
 * run out. The token and send time are stored only after a successful send. refreshTokenIfNeeded
 * asks Firebase for the current token when a refresh is due, and hands the answer to
 * RequestService on a one-shot executor thread, or null on failure. The state-reading and
 * state-changing paths are synchronized on the single instance.
 */
package com.dorbevex.android.internal.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorbevex.android.internal.network.ApiRequests;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.PlayServicesUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PushTokenManager {

    /**
     * 1 × 1000 × 60 × 60 = 3,600,000 ms; a refresh is due only once more than this has passed
     * since the last successful send.
     */
    public final static long REFRESH_COOLDOWN_MS = 1 * 1000 * 60 * 60; // 1 hour.

    private static final String TAG = "a";

    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept, and
     * later arguments are ignored.
     */
    private static PushTokenManager instance;

    private final SharedPreferences preferences;
    private final Context context;

    private String token;
    private Date lastDateSent;

    /**
     * Returns singleton instance.
     */
    public static synchronized PushTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushTokenManager(context);
        }
        return instance;
    }

    private PushTokenManager(Context context) {
        this.preferences = context.getSharedPreferences("com.followanalytics.tokenmanager.preferences", Context.MODE_PRIVATE);
        this.context = context;

        this.token = preferences.getString("com.followanalytics.tokenmanager.preferences.token", null);
        // A missing key yields 0, which is read as "never sent": lastDateSent becomes null and the
        // first isRefreshDue check returns true.
        final long lastDate = preferences.getLong("com.followanalytics.tokenmanager.preferences.token.last_date_sent", 0);
        this.lastDateSent = (lastDate != 0) ? new Date(lastDate) : null;
    }

    /**
     * Saves last date of token sent.
     */
    private void saveLastDateSent(Date lastDateSent) {
        // A null date is not written, so the stored value stays as it was.
        if (lastDateSent == null) {
            return;
        }
        final long millis = lastDateSent.getTime();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit()
                .putLong("com.followanalytics.tokenmanager.preferences.token.last_date_sent", millis)
                .apply();
    }

    /**
     * Saves last token sent.
     */
    private void saveToken(String token) {
        // A null token is not written, so the previously stored token is kept.
        if (token == null) {
            return;
        }
        preferences.edit()
                .putString("com.followanalytics.tokenmanager.preferences.token", token)
                .apply();
    }

    private boolean isFirebaseAvailable() {
        return getFirebaseInstanceId() != null;
    }

    private FirebaseInstanceId getFirebaseInstanceId() {
        FirebaseInstanceId firebaseInstanceId;
        try {
            // Throws IllegalStateException when Firebase has not been initialized; that case
            // becomes null, so callers treat push as unavailable.
            firebaseInstanceId = FirebaseInstanceId.getInstance();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Firebase not initialized. No push notification system will be used.");
            firebaseInstanceId = null;
        }
        return firebaseInstanceId;
    }

    private boolean updateToken(String token) {
        // On a failed send the field, the date and the preferences are left untouched, so a later
        // registerToken with the same token tries again.
        boolean updated = false;
        // The token is stored, and the cooldown restarted, only after a successful send.
        if (sendToken(token)) {
            // One instant is used for both the field and the stored value, so memory and
            // preferences agree.
            Date now = new Date(System.currentTimeMillis());
            this.token = token;
            saveToken(token);
            this.lastDateSent = now;
            saveLastDateSent(now);
            updated = true;
        }
        return updated;
    }

    private synchronized boolean isRefreshDue() {
        if (this.lastDateSent == null) {
            return true;
        }
        // Example: a last send at 1,000 ms gives a threshold of 3,601,000. At now = 3,601,000 the
        // strict comparison returns false, and at 3,601,001 it returns true.
        long cooldownThreshold = this.lastDateSent.getTime() + REFRESH_COOLDOWN_MS;
        long now = new Date(System.currentTimeMillis()).getTime();
        return cooldownThreshold < now;
    }

    public synchronized boolean refreshTokenIfNeeded() {
        // When Firebase is unavailable, isRefreshDue is not evaluated and false is returned.
        boolean update = isFirebaseAvailable() && isRefreshDue();
        if (update) {
            // Without Play Services nothing is requested, but true is still returned because a
            // refresh was due.
            if (PlayServicesUtils.isPlayServicesAvailable(context)) {
                // 1. Create a ScheduledExecutorService
                ScheduledExecutorService scheduledExecutorService =  Executors.newSingleThreadScheduledExecutor();
                // 2. Create a completion listener
                OnCompleteListener<InstanceIdResult> continuation = new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (task.isSuccessful()) {
                                String token = task.getResult().getToken();
                                // Post back
                                RequestService.requestRegisterFcm(token);
                                Log.d(TAG, "Automatic retrieve notification token with success : " + token);
                            } else {
                                // Post back
                                Log.d(TAG, "Automatic retrieve notification token with failure.");
                                // Post back anyway.
                                RequestService.requestRegisterFcm(null);
                            }
                            // One answer is all this executor waits for: its thread ends after it.
                            scheduledExecutorService.shutdown();
                        }
                    };
                // 3. Post the task
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(scheduledExecutorService, continuation);
            } else {
                Logger.logMessage(TAG, "Google PlayServices not available.");
            }
        }
        return update;
    }

    /**
     * Saves the notification token if it is new or a refresh is due. Otherwise does nothing.
     *
     * @param token to save.
     * @return - true if the token is current or was saved, false otherwise.
     */
    public synchronized boolean registerToken(String token) {
        boolean isRegistered;
        // Evaluated before the token checks; this.token holds the last successfully sent token,
        // not the last one offered.
        boolean isRefreshDue = isRefreshDue();
        if (token == null) {
            isRegistered = false;
        } else if (token.equals(this.token) && !isRefreshDue) {
            isRegistered = true;
        } else {
            // The network send runs inside this synchronized method, so other synchronized calls
            // on the instance wait for it to finish.
            isRegistered = updateToken(token);
        }
        return isRegistered;
    }

    /**
     * Sends the notification token to the server.
     */
    public boolean sendToken(String token) {
        // The boolean returned here decides whether updateToken stores the token and restarts the
        // cooldown.
        return ApiRequests.sendNotificationToken(token);
    }
}
