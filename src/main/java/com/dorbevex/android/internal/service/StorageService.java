/*
 * Persists analytics logs and sessions and evaluates campaign triggers on a JobIntentService
 * worker with job id 5555. addLog, addSession and closeSessions wrap their data in intents, and
 * onHandleWork passes them to handleIntent. onCreate first fills the static database and
 * triggerManager, reloads triggers and syncs geofences, so the handlers can rely on them. Each
 * handled log is checked against triggers, which may queue campaigns, and, if it belongs to a
 * session, asks RequestService to schedule an upload.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.JobIntentService;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.trigger.TriggerManager;
import com.dorbevex.android.internal.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StorageService extends JobIntentService {

	/**
	 * The extra key is the LogEntry class's canonical name. addLog and handleIntent both use it.
	 */
	private static final String extraLog = LogEntry.class.getCanonicalName();
	private static CampaignStore database;
	private static TriggerManager triggerManager;

	/**
	 * The duration is updated first, so the end-session log is written before the row is marked
	 * closed. A non-positive result is only logged.
	 */
	private static void closeSession(long sessionId) {
		updateSessionDuration(sessionId);

		int close = database.closeSession(sessionId);

		if (close <= 0) {
			Logger.warn("StorageService", "Failed to close session " + sessionId + " : " + close);
		}
	}

	private static void initStorage(Context context) {
		SdkHub.setAppContext(context);
		DorbeVex.init(context);
		database = SdkHub.getCampaignStore();
		triggerManager = TriggerManager.getInstance();
		triggerManager.reloadTriggers();
		SdkHub.getGeofenceStorage().syncGeofences(context, triggerManager.getGeofencingAreas());
	}

	public static void enqueueIntent(Context context, Intent workIntent) {
		// JobIntentService needs the same job id for every enqueue of one class.
		JobIntentService.enqueueWork(context, StorageService.class, 5555, workIntent);
	}

	public static void addLog(LogEntry logEntry) {
		Intent intent = createIntent();
		intent.setAction("com.dorbevex.internal.storage.LOG");
		intent.putExtra(extraLog, logEntry);
		enqueueIntent(SdkHub.getContext(), intent);
	}

	public static void addSession(Session session) {
		Intent intent = createIntent();
		intent.setAction("com.dorbevex.internal.storage.ADD_SESSION");
		intent.putExtra("com.dorbevex.internal.storage.SESSION", session);
		enqueueIntent(SdkHub.getContext(), intent);
	}

	/**
	 * Returns quietly when no session has this local id. If the session has no end-session log,
	 * the method sets its end date, saves a system end log dated at it and passes that log to
	 * logEvent, so triggers and the upload request see it.
	 */
	private static void updateSessionDuration(long sessionLocalId) {
		Session session = database.getSession(sessionLocalId);
		if (session == null) {
			Logger.debug("StorageService", "update duration/end_date: no session with local id '" + sessionLocalId + "'");
			return;
		}
		session.setLogs(database.getLogs(sessionLocalId));
		if (!session.hasEndSession()) {
			session.updateEndDate();
			LogEntry endSessionLog = LogEntry.create(session, LogEntry.LogType.SYSTEM, session.getEndDate().getTime(), "FALogNameEndSession", null);
			endSessionLog.save(SdkHub.getCampaignStore().getDbHelper());
			logEvent(endSessionLog);
		}
	}

	private static void handleIntent(Context context, Intent intent) {
		SdkHub.setAppContext(context);
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		// Intents without extras are ignored for both the log and the session action.
		if ("com.dorbevex.internal.storage.LOG".equals(action) && extras != null) {
			LogEntry log = extras.getParcelable(extraLog);

			if (log != null) {
				logEvent(log);
			} else {
				Logger.error("StorageService", "Couldn't parcelable the Log...");
			}
		} else if ("com.dorbevex.internal.storage.ADD_SESSION".equals(action) && extras != null) {
			Session session = extras.getParcelable("com.dorbevex.internal.storage.SESSION");
			storeSession(session);
		} else if ("com.dorbevex.internal.storage.CLOSE_SESSIONS".equals(action)) {
			closeAllPreviousSessions();
		}
	}

	/**
	 * Triggers are checked before the session check, so a log with session id -1 can still trigger
	 * campaigns but is then dropped without an upload request.
	 */
	private static void logEvent(LogEntry log) {
		Logger.debug("StorageService", "Logging : session_local_id:" + log.getSessionLocalId() + " date:" + log.getDate() + " type:" + log.getLogType() + " name:" + log.getName() + " details:" + log.getDetails());

		if (shouldCheckTriggers(log)) {
			processCampaignsForLog(log);
		}

		if (log.getSessionLocalId() == -1) {
			Logger.error("StorageService", "No session, discarding log \"" + log.getName() + "\"");
			return;
		}

		if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
			DeviceInfo.incrementAppLaunchCount();
			// Trigger state in the database is reset at each start-session log, and the launch
			// count is incremented.
			database.resetTriggers(); // starting a new session, time to reinitialise triggers
		}
		// Passing false schedules the pending actions instead of running them at once.
		RequestService.requestPendingAdded(false);
	}

	private static void storeSession(Session session) {
		// Sessions are stored only while the user is opted in, and are otherwise discarded.
		if (AnalyticsSdk.isOptedIn()) {
			database.saveSession(session);
		}
	}

	private static boolean shouldCheckTriggers(LogEntry log) {
		Logger.debug("Logging", log.toString());

		// Non-automatic logs are always checked. Automatic ones are checked only for the four
		// names below, compared case-insensitively.
		if (log.getLogType() == LogEntry.LogType.AUTOMATIC) {
			return "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName())
				|| "FALogNameUserExitedArea".equalsIgnoreCase(log.getName())
				|| "FALogNameStartSession".equalsIgnoreCase(log.getName())
				|| "FALogNameDidReceiveTheCampaign".equalsIgnoreCase(log.getName())
			;
		}
		return true;
	}

	/**
	 * Collects triggered campaigns after the condition events and expired ones after the unless
	 * events. For example, triggered {A, B} and expired {B, C} queue A and reset B, while C is
	 * untouched. A reset campaign has its triggered state cleared only if it is time-based, and
	 * every reset campaign is marked viewed.
	 */
	private static void processCampaignsForLog(LogEntry log) {
		Location loc = SdkHub.getLocationTracker().getLastLocation();
		TriggerManager triggerManager = TriggerManager.getInstance();

		triggerManager.reloadTriggers();
		triggerManager.checkConditionEvents(log, loc);

		List<Campaign> toTrigger = triggerManager.getTriggeredScenarios(loc, log.getName());

		triggerManager.checkUnlessEvents(log, loc);
		List<Campaign> expired = triggerManager.collectExpiredTriggers();
		List<Campaign> toReset = new ArrayList<Campaign>(toTrigger);

		// campaigns both triggered and expired get reset, the others are queued
		toReset.retainAll(expired);
		toTrigger.removeAll(expired);
		CampaignService.queueCampaigns(toTrigger);
		for (Campaign camp : toReset) {
			if (camp.isTimeBased()) {
				camp.setTriggered(false);
			}
			database.markCampaignViewed(camp);
		}

	}

	public static void closeSessions() {
		Intent intent = createIntent();

		intent.setAction("com.dorbevex.internal.storage.CLOSE_SESSIONS");
		enqueueIntent(SdkHub.getContext(), intent);
	}

	private static void closeAllPreviousSessions() {
		Logger.debug("StorageService", "Closing all previous sessions");
		// Pending sessions are appended to the sent ones, so unclosed sessions of both kinds are
		// closed. Null entries are skipped.
		List<Session> allSessions = database.getSentSessions();
		allSessions.addAll(database.getPendingSessions());

		for (Session session : allSessions) {
			if (session == null) {
				Logger.warn("StorageService", "Null session");
				continue;
			}
			if (!session.isClosed()) {
				Logger.debug("StorageService", "closing session : " + session);
				closeSession(session.getSessionLocalId());
			} else {
				Logger.debug("StorageService", "session already closed, do nothing :" + session);
			}
		}
	}

	private static Intent createIntent() {
		return new Intent(SdkHub.getContext(), StorageService.class);
	}

	@Override
	public boolean onStopCurrentWork() {
		return super.onStopCurrentWork();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleWork(Intent intent) {
		handleIntent(getApplicationContext(), intent);
	}

	@Override
	public void onCreate() {
		// Fills the static database and trigger manager before any onHandleWork call uses them.
		initStorage(getApplicationContext());
		super.onCreate();
	}

}
