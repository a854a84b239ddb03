/*
 * Keeps one current analytics session per process. A session starts lazily when a log needs one,
 * and it ends once the app has stayed in background longer than the session timeout. Going to
 * background saves the time and the session's local id in shared preferences and arms an
 * RTC_WAKEUP end-session broadcast; returning to foreground clears both. The constructor reads
 * that saved state back to restore or close the session that was live before. Every log method
 * builds a LogEntry for the current session and user id, and stores it only when the user is opted
 * in or the entry is the opt-out event.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Map;

import org.json.JSONObject;

/** Manage the current session
 *
 *  This class manage a Session instance, and close it when we should.
 *  Rules:
 *  - get a session by calling getCurrentSession()
 *  - call onForegroundChanged() when your UI becomes visible or invisible
 *
 *  using this class, the current session is ended if the app stays in background longer than a defined delay.
 */

public final class LogManager {

    /**
     * TAG is a fixed log tag. The other fields are guarded by this object's lock
     * only in the synchronized methods.
     */
    private static final String TAG = "com.dorbevex.android.internal.i.a";
    private final SdkHub hub;
    /**
     * Null means no open session; the next getCurrentSession call starts one, so any log written
     * after endSession opens a fresh session.
     */
    private Session currentSession;
    private final Context context;
    /**
     * Built once and cached so that setting and cancelling the alarm always use the same
     * PendingIntent.
     */
    private PendingIntent endSessionIntent;
    /**
     * Null when there is no user; setUserId turns an empty string into null, so the two are never
     * told apart.
     */
    private String userId;
    /**
     * Wall-clock milliseconds at which the app went to background, mirrored in preferences; null
     * while in foreground or when nothing was saved.
     */
    private Long backgroundTimeMillis;
    private Long backgroundSessionId;
    /**
     * Starts false, so a first onForegroundChanged(false) is ignored as no change.
     */
    private boolean inForeground;


    /* Init */
    public LogManager(final SdkHub hub) {
        context = DorbeVex.getContext();
        currentSession = null;
        backgroundTimeMillis = null;
        backgroundSessionId = null;
        this.hub = hub;
        userId = DeviceInfo.getCustomerId();

        // Must run before the restore check below; absent keys come back as null.
        loadBackgroundState();

        // Must restore current Session from state
        if (backgroundSessionId != null && backgroundTimeMillis != null) {
            // The restored session becomes current whether or not it is ended just below.
            currentSession = CampaignStore.getInstance().getSession(backgroundSessionId);
            // Elapsed background time in whole seconds, truncated: leaving 90 500 ms ago gives 90.
            // It is compared with DeviceInfo.getSessionTimeout() as a delay in seconds.
            final Long duration = (TimeUtils.currentTimeMillis() - backgroundTimeMillis)/1000;
            // Stop current session if is passed
            if (duration > DeviceInfo.getSessionTimeout()) {
                // Ending also sets currentSession to null. With a 120 s timeout and 200 s spent in
                // background, 200 > 120 closes it.
                endSession();
            }
        }
        // The saved state is consumed either way, so a later construction cannot restore the same
        // background period again.
        backgroundSessionId = null;
        backgroundTimeMillis = null;

        // Save cleared
        saveBackgroundState();

        Logger.log(TAG, "Session loaded " + (currentSession != null ? currentSession.toString() : null));
    }

    /**
     * Schedules the end-session broadcast sessionTimeout seconds ahead; 300 gives now + 300 000
     * ms. AlarmManager.set replaces any earlier alarm with the same PendingIntent, so repeated
     * calls leave one alarm.
     */
    private void setEndSessionAlarm(final int sessionTimeout) {
        Logger.log(TAG, "Set an end session alarm with a delay of " + sessionTimeout + "s");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent endSessionIntent = getEndSessionIntent();
        final long time = TimeUtils.currentTimeMillis() + sessionTimeout*1000;

        if (alarmManager == null) {
            return;
        }

        // RTC_WAKEUP follows wall-clock time and can wake the device, so the session can close
        // while the app sleeps.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, endSessionIntent);
    }

    /**
     * Returns true only when the entry was saved to the database; the storage service gets the
     * entry only after that save succeeds.
     */
    private boolean storeLog(final LogEntry log) {
        // The opt-out event is let through even when not opted in, so the opt-out itself is
        // recorded.
        if (!(AnalyticsSdk.isOptedIn() || "FALogNameUserOptedOut".equals(log.getName()))) {
            Logger.log(TAG, "Not authorized to collect log : " + log.toString() + ", skipping");
            return false;
        }
        if (log.save(SdkHub.getCampaignStore().getDbHelper())) {
            StorageService.addLog(log);
            return true;
        }
        return false;
    }


    /* Background state persistence handling */

    private void loadBackgroundState() {
        // Both keys read back as 0 when absent, and 0 is treated as missing, so a stored 0 also
        // loads as null.
        final SharedPreferences sharedPref = context.getSharedPreferences("com.followanalytics.internal.logger.LogManager.preferences", Context.MODE_PRIVATE);
        backgroundTimeMillis = sharedPref.getLong("passedInBackgroundAtMillis", 0);
        if (backgroundTimeMillis == 0) {
            backgroundTimeMillis = null;
        }
        backgroundSessionId = sharedPref.getLong("passedInBackgroundLocalSessionId", 0);
        if (backgroundSessionId == 0) {
            backgroundSessionId = null;
        }
    }

    /**
     * A null field removes its key rather than writing 0, which matches the 0-as-missing rule in
     * loadBackgroundState.
     */
    private void saveBackgroundState() {
        final SharedPreferences sharedPref = context.getSharedPreferences("com.followanalytics.internal.logger.LogManager.preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        if (backgroundTimeMillis == null) {
            editor.remove("passedInBackgroundAtMillis");
        } else {
            editor.putLong("passedInBackgroundAtMillis", backgroundTimeMillis);
        }
        if (backgroundSessionId == null) {
            editor.remove("passedInBackgroundLocalSessionId");
        } else {
            editor.putLong("passedInBackgroundLocalSessionId", backgroundSessionId);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }


    /**
     * The new session becomes current even when opted out; only its storage is gated by opt-in.
     */
    private void startNewSession() {
        final Session newSession = new Session();

        if (AnalyticsSdk.isOptedIn()) {
            Logger.log(TAG, "New current session : " + newSession);
            StorageService.addSession(newSession);
        }

        // Start Campaign request
        RequestService.requestPendingAdded(true);
        // Campaigns are requested for every new session, which is why onForegroundChanged reloads
        // them only for an existing one.
        RequestService.requestLoadCampaigns(true);

        // Must be set before logEventAt, which calls getCurrentSession; with currentSession still
        // null that call would start a second session.
        currentSession = newSession;

        // The start event is stamped with the session's own start date, not the current time.
        logEventAt(newSession.getStartDate().getTime(), LogEntry.LogType.SYSTEM, "FALogNameStartSession");
    }


    private void cancelEndSessionAlarm() {
        Logger.log(TAG, "Cancel any end session alarm");
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent endSessionIntent = getEndSessionIntent();

        if (alarmManager == null) {
            return;
        }

        alarmManager.cancel(endSessionIntent);
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any matching PendingIntent still alive, for example one from an
     * earlier process, before this one is created. Later calls return the cached object.
     */
    private PendingIntent getEndSessionIntent() {
        if (endSessionIntent == null) {
            final Intent serviceIntent = FaSdkReceiver.createActionIntent(context, "com.dorbevex.android.session");
            endSessionIntent = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return endSessionIntent;
    }


    /** Public API Implementation */

    public synchronized Session getCurrentSession() {
        // Every log method goes through here, so logging is what opens a session after endSession.
        if (currentSession == null) {
            startNewSession();
        }
        return currentSession;
    }

    public synchronized void setUserId(final String userId) {
        final String oldUserId = this.userId;
        // Empty input is normalised to null. Old "a" with new "" gives null, and !"a".equals(null)
        // counts as a change; old null with new "" counts as no change.
        final String newUserId = (TextUtils.isEmpty(userId) ? null : userId);

        boolean userChanged = (oldUserId == null && newUserId != null);
        userChanged = userChanged || (oldUserId != null && !oldUserId.equals(newUserId));

        if (!userChanged) {
            return ;
        } else if (currentSession != null) {
            // Only an open session is ended; with none open, only the id and the event below
            // change.
            endSession();
        }

        this.userId = newUserId;
        // userId is assigned first, so the user-changed event carries the new id and, through
        // getCurrentSession, opens the new session.
        this.logEvent(LogEntry.LogType.AUTOMATIC, "FALogNameUserChanged");
    }

    /** Listen to foreground changes */
    public void onForegroundChanged(final boolean isInForeground) {
        // Repeated reports of the same state are ignored, so the alarm and the saved state change
        // only on real transitions.
        if (inForeground == isInForeground) {
            return ;
        }
        inForeground = isInForeground;

        if (inForeground) {
            backgroundSessionId = null;
            backgroundTimeMillis = null;
            saveBackgroundState();
            cancelEndSessionAlarm();

            // Load campaigns for active session
            if(currentSession != null) {
                // With no session, the foreground event below starts one, and startNewSession
                // requests campaigns itself.
                RequestService.requestLoadCampaigns(true);
            }

            this.logEvent(LogEntry.LogType.AUTOMATIC, "FALogNameEnterForeground");
        } else {
            // The event is logged before the id is captured, so the saved id is that of the
            // session that received the background event, even one just started by it.
            this.logEvent(LogEntry.LogType.AUTOMATIC, "FALogNameEnterBackground");
            backgroundTimeMillis = TimeUtils.currentTimeMillis();
            // With no session the id is null and its key is removed, so the constructor has
            // nothing to restore.
            backgroundSessionId = (currentSession != null ? currentSession.getSessionLocalId() : null);

            saveBackgroundState();
            setEndSessionAlarm(DeviceInfo.getSessionTimeout());
        }
    }

    /** Handle Logs */

    public boolean logEventAt(final long timeInEpoch, final LogEntry.LogType type, final String name) {
        // getCurrentSession may start a session here, and the user id is read at log time.
        final LogEntry newLog = LogEntry.create(getCurrentSession(), type, timeInEpoch, name, getUserId());
        return storeLog(newLog);
    }

    public boolean logLocation(final Location location) {
        // Latitude and longitude are joined as plain doubles, for example "48.85,2.35".
        final String locationValue = location.getLatitude() + "," + location.getLongitude();
        return this.logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameLocation", locationValue);
    }

    public boolean logEvent(final LogEntry.LogType type, final String name) {
        // Stamps the entry with the current time; logEventAt lets the caller supply the timestamp
        // instead.
        final long timeInEpoch = TimeUtils.currentTimeMillis();
        return this.logEventAt(timeInEpoch, type, name);
    }

    public boolean logEventWithValue(final LogEntry.LogType type, final String name, final String value) {
        // Same path as logEventAt, with a string value attached and the current time as timestamp.
        final LogEntry newLog = LogEntry.createWithString(getCurrentSession(), type, TimeUtils.currentTimeMillis(), name, value, getUserId());
        return storeLog(newLog);
    }

    public boolean logEventWithAttributes(final LogEntry.LogType type, final String name, final Map<String, Object> value) {
        // Same path, with a map of attributes as the entry's value.
        final LogEntry newLog = LogEntry.createWithMap(getCurrentSession(), type, TimeUtils.currentTimeMillis(), name, value, getUserId());
        return storeLog(newLog);
    }

    /** Add an lot of information in one log */
    public boolean logEventWithJson(final LogEntry.LogType type, final String name, final JSONObject jsonLog) {
        // Same path, with a whole JSON object as the entry's value.
        final LogEntry newLog = LogEntry.createWithJson(getCurrentSession(), type, TimeUtils.currentTimeMillis(), name, jsonLog, getUserId());
        return storeLog(newLog);
    }

    /* Internal API */

    /** Terminate the current session, and open a new one.
     */
    public void restartSession() {
        // Ending first closes the stored sessions and clears currentSession; startNewSession then
        // always opens a fresh one.
        endSession();
        Logger.log(TAG, "Starting a new session");
        startNewSession();
    }


    /**
     * Cancels the alarm, closes sessions in storage and clears the current one; the saved
     * background keys are left as they are.
     */
    public synchronized void endSession() {
        Logger.log(TAG, "closing session");

        cancelEndSessionAlarm();
        StorageService.closeSessions();

        currentSession = null;
    }


    /**
     * Outside foreground, a new session is started and the alarm is armed, so a session opened in
     * background still times out.
     */
    public void ensureSession() {
        if (inForeground) {
            // In foreground, ensured session is started with onForeground event
            return ;
        }

        // If session ended, we must start new session
        if (currentSession == null) {
            restartSession();
            setEndSessionAlarm(DeviceInfo.getSessionTimeout());
        }
    }


    /**
     * Synchronized like setUserId, so log entries see a user id that is not changing during the
     * read.
     */
    public synchronized String getUserId() {
        return userId;
    }
}
