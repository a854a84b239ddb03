/*
 * Runs the SDK's server work, such as authorization, campaign fetches, session, log and attribute
 * uploads, GDPR requests and FCM token registration, on service worker threads. The public request
 * methods build an intent, and dispatchIntent starts it on the Foreground IntentService while the
 * lifecycle tracker reports the app running, or enqueues it on the Background JobIntentService
 * otherwise. Both services call handleIntent, which checks authorization and a device delay before
 * branching on the action. When a step reports failure, an AlarmManager alarm runs
 * executePendingActions again about ten seconds after the last run. The static prefs, storage and
 * authTimestamp are shared by every handler and are filled by initPrefs and scheduleSdkInit.
 */
package com.dorbevex.android.internal.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.GdprRequest;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.network.ApiRequests;
import com.dorbevex.android.internal.network.CampaignFiles;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.token.PushTokenManager;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.EditorUtils;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Service loading setting and executing action from the server
 */
public class RequestService {

	private static final String logTag = DorbeVex.class.getName();
    /**
     * Built once and cached, so the alarm set by scheduleExecutePendingActions and the one
     * cancelled by cancelExecutePendingActions use the same PendingIntent. Its target service is
     * fixed by the lifecycle state at the first call.
     */
    private static PendingIntent executePendingIntent;
    /**
     * Wall-clock milliseconds of the last authorization, persisted under the auth timestamp key.
     * It is null until loadAuthTimestamp or setAuthTimestamp runs, and ensureAuthorized unboxes
     * it, so it must be loaded before any intent is handled.
     */
    private static Long authTimestamp;
    /**
     * Cleared at the start of executePendingActions, so a run that fails can schedule the next
     * alarm.
     */
    private static boolean alarmScheduled; // flag to avoid scheduling several 'executePendingActions' in the pipeline
    /**
     * Set by initPrefs. Both the services' onCreate and scheduleSdkInit call it before any handler
     * reads these fields.
     */
    private static SharedPreferences prefs;
    private static CampaignStore storage;

    /**
     * Intent Actions definitions
     */
    private static final String ACTION_AUTHORIZATION = "com.dorbevex.authorization";
    private static final String ACTION_POLICY_RETRIEVE = "com.followanalytics.datawallet.policy.retrieve";

    /**
     * Clamps a negative delay to zero, so an overdue run fires at once. For example, a last run 15
     * s ago gives -5000 ms, which becomes 0. RTC uses wall-clock time and does not wake the
     * device. Setting an alarm with the same PendingIntent replaces any earlier one.
     */
    private static void scheduleExecutePendingActions(int msDelay) {
		if (msDelay < 0) {
			msDelay = 0;
		}

		Logger.debug(logTag, "Set an 'execute pending actions' alarm with a delay of " + msDelay + "ms");

		AlarmManager am = (AlarmManager) SdkHub.getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getExecutePendingIntent(SdkHub.getContext());
		long triggerTime = TimeUtils.currentTimeMillis() + msDelay;

		if (am == null) {
			return;
		}

		am.set(AlarmManager.RTC, triggerTime, pi);
	}

	/**
	 * Also stores the application context, because the alarm and intent helpers read it from
	 * SdkHub.
	 */
	protected static void initPrefs(Context context) {
		SdkHub.setAppContext(context);
		prefs = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
		storage = SdkHub.getCampaignStore();
	}

    /**
     * startService is used only while the app is reported running. Otherwise the work goes through
     * JobIntentService, which Android accepts from the background.
     */
    private static void dispatchIntent(Intent intent) {
        if (SdkHub.getLifecycleTracker().isRunning()) {
            SdkHub.getContext().startService(intent);
        } else {
            Background.enqueueIntent(SdkHub.getContext(), intent);
        }
    }

	/**
	 * Persisted at once, so loadAuthTimestamp can restore it after a process restart.
	 */
	public static void setAuthTimestamp(Long timestamp) {
		authTimestamp = timestamp;
		saveAuthTimestamp();
    }

    /**
     * Uses the same running check as dispatchIntent, so the target class and the dispatch path
     * normally agree.
     */
    private static Intent newServiceIntent() {
        return SdkHub.getLifecycleTracker().isRunning() ? new Intent(SdkHub.getContext(), Foreground.class) : new Intent(SdkHub.getContext(), Background.class);
    }

	public static class Foreground extends IntentService {
		public Foreground() {
			super("RequestService.Foreground");
		}

		@Override
		public void onCreate() {
			super.onCreate();
			initPrefs(getApplicationContext());
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			// If the process dies before onHandleIntent finishes, the system restarts the service
			// and redelivers the intent.
			return START_REDELIVER_INTENT;
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			handleIntent(getApplicationContext(), intent);
		}
	}

	public static class Background extends JobIntentService {
		public static void enqueueIntent(Context context, Intent work) {
			// JobIntentService needs one job id per service class. All Background work shares
			// 4444.
			JobIntentService.enqueueWork(context, Background.class, 4444, work);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			initPrefs(getApplicationContext());
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			return START_REDELIVER_INTENT;
		}

		@Override
		protected void onHandleWork(Intent intent) {
			handleIntent(getApplicationContext(), intent);
		}

	}

    /**
     * Differentiated calls to various actions the server can require to perform
     *
     * @param context from creator
     * @param intent  the intent defining the action to perform
     */
	private static void handleIntent(Context context, Intent intent) {
		// The service may start in a fresh process, so the context and the SDK are set up before
		// anything else.
		SdkHub.setAppContext(context);
		DorbeVex.init(context);

		// If re-authorization is due and fails, the intent is dropped without scheduling a retry.
		if (!ensureAuthorized(context)) {
			return;
		}
		if (!DeviceInfo.isDelayElapsed()) {
			return;
		}

		String action = intent.getAction();

		Bundle extras = intent.getExtras();
        // Stays true for actions that report no result, so those never schedule a retry and always
        // update the last time.
        boolean allDone = true;

		if ("com.dorbevex.internal.request.PENDING_ADDED".equals(action)) {
            if (extras != null) {
                onPendingAdded(extras.getBoolean("com.dorbevex.internal.request.ASAP"));
            }
        } else if ("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS".equals(action)) {
            executePendingActions();
		} else if ("com.dorbevex.internal.request.LOAD_CAMPAIGNS".equals(action)) {
			if (extras != null) {
				allDone = loadCampaigns(extras.getBoolean("com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY"));
			}
		} else if ("com.dorbevex.attribute.upload".equals(action)) {
			if (AnalyticsSdk.isOptedIn()) {
				allDone = uploadAttributes();
			}
		} else if (ACTION_AUTHORIZATION.equals(action)) {
            authorize(context);
		} else if ("com.dorbevex.internal.request.ACTION_LOAD_FOREGROUND".equals(action)) {
			if (extras != null) {
				// The result is ignored, so a failed foreground load is not retried. The
				// FOREGROUND extra is passed as displayCampaignIfAny.
				loadCampaigns(extras.getBoolean("com.dorbevex.internal.request.FOREGROUND"));
			}
		} else if (ACTION_POLICY_RETRIEVE.equals(action)) {
			ApiRequests.checkUpdate(storage);
		} else if ("com.followanalytics.gdpr.data.request".equals(action)) {
			GdprRequest gdprRequest = (GdprRequest) extras.get("com.followanalytics.gdpr.data.request");

			if (gdprRequest != null) {
				// Stored before sending, so a failed send is retried later by
				// processAllGdprRequests, which reads every stored request.
				storage.insertGdprRequest(gdprRequest);
				allDone = processGdprRequest(gdprRequest);
			}
		} else if ("com.dorbevex.internal.request.REGISTER_FCM".equals(action)) {
			String token = extras.getString("com.dorbevex.internal.request.TOKEN_FCM");

			// A true result means the token is still to be registered.
			allDone = !checkFcmToken(context, token);
		}

		if (!allDone) {
			scheduleExecutePendingIfNeeded();
		}
		// The init action comes from the alarm set in scheduleSdkInit and runs the pending actions
		// directly, whatever allDone holds.
		if ("com.dorbevex.prefs.init.sdk".equals(action)) {
			executePendingActions();
		}

		if (allDone) {
			DeviceInfo.setLastTime(TimeUtils.currentTimeMillis());
		}
	}

	public static void requestExecutePendingActions() {
		Intent i = RequestService.newServiceIntent();
		i.setAction("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS");
		dispatchIntent(i);
	}

	public static void requestRegisterFcm(String token) {
		Intent i = RequestService.newServiceIntent();
		i.setAction("com.dorbevex.internal.request.REGISTER_FCM");
		i.putExtra("com.dorbevex.internal.request.TOKEN_FCM", token);
		dispatchIntent(i);
	}

	/**
	 * With asap true the handler cancels any queued alarm and runs the pending actions at once.
	 * Otherwise it only schedules them.
	 */
	public static void requestPendingAdded(boolean asap) {
		Intent i = RequestService.newServiceIntent();
		i.setAction("com.dorbevex.internal.request.PENDING_ADDED");
		i.putExtra("com.dorbevex.internal.request.ASAP", asap);
		dispatchIntent(i);
	}

	public static void requestPolicyRetrieve() {
		Intent i = RequestService.newServiceIntent();
		i.setAction(ACTION_POLICY_RETRIEVE);
		dispatchIntent(i);
	}

	/**
	 * Schedule a loading campaign
	 *
	 * @param displayCampaignIfAny set if there is a campaign to display
	 */
	public static void requestLoadCampaigns(boolean displayCampaignIfAny) {
		Logger.debug(logTag, "loadCampaigns init");
		Intent i = RequestService.newServiceIntent();
		i.setAction("com.dorbevex.internal.request.LOAD_CAMPAIGNS");
		i.putExtra("com.dorbevex.internal.request.DISPLAY_CAMPAIGN_IF_ANY", displayCampaignIfAny);
		dispatchIntent(i);
	}

    @SuppressLint("CommitPrefEdits")
	private static void executePendingActions() {
		Logger.debug(logTag, "executePendingActions()");
		alarmScheduled = false;
		EditorUtils.commitEdits(prefs.edit()
				.putLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", TimeUtils.currentTimeMillis()));

		if (!hasConnectivity()) {
			Logger.debug(logTag, "Cannot execute pending actions, no connectivity");
			return;
		}

		boolean allDone = true;

		// The compound &= always evaluates its right side, so each step runs even after an earlier
		// one fails. Pending sessions are uploaded before logs because uploadLogs only sends
		// sessions that are already synced.
		allDone &= reloadCampaignsIfRequested();
		allDone &= uploadPendingSessions();
		allDone &= uploadLogs();
		allDone &= uploadAttributes();
		allDone &= processAllGdprRequests();
		// a true result of the token check also leads to a new schedule
		allDone &= !checkFcmToken(SdkHub.getContext(), null);

		if (!allDone) {
			scheduleExecutePendingIfNeeded();
		}
	}

	/**
	 * Loads prefs and the saved auth timestamp synchronously, then sets an alarm that fires the
	 * init action 3 s later. FLAG_CANCEL_CURRENT makes a repeated call replace the earlier pending
	 * init.
	 */
	public static void scheduleSdkInit(Context context) {
		initPrefs(context);
		loadAuthTimestamp();

		Logger.debug("IN_APP_CAMPAIGN", "RequestService#init");
		Intent intent = RequestService.newServiceIntent();
		intent.setAction("com.dorbevex.prefs.init.sdk");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int requestCode = 0;
		PendingIntent pi = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long delay = 3 * 1000;
		long triggerTime = TimeUtils.currentTimeMillis() + delay;

		if (am == null) {
			return;
		}

		am.set(AlarmManager.RTC, triggerTime, pi);
	}

	/**
	 * Without connectivity nothing is scheduled, and the work waits for a later trigger.
	 * Cancelling first stops a queued alarm from running the same work again right after.
	 */
	private static void onPendingAdded(boolean asap) {
		if (hasConnectivity()) {
            if (asap) {
                cancelExecutePendingActions(SdkHub.getContext());
                executePendingActions();
            } else {
                scheduleExecutePendingIfNeeded();
            }
		}
	}

	/**
	 * Each stored request is attempted even after another fails. An empty store returns true.
	 */
	private static boolean processAllGdprRequests() {
		List<GdprRequest> allRequests = storage.getGdprRequests();
		boolean success = true;

		if (allRequests.size() > 0) {
			for (GdprRequest gdprRequest: allRequests) {
				if (!processGdprRequest(gdprRequest)) {
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * The URL configuration is reloaded before the subdomain sync, whose result is returned.
	 */
	private static boolean authorize(Context context) {
        UrlManager.getInstance().loadConfig();

		return ApiRequests.syncSubdomain(context);
	}

    @SuppressLint("CommitPrefEdits")
    private static boolean loadCampaigns(boolean displayCampaignIfAny) {
		if (!DeviceInfo.isInAppEnabled()) {
			return true;
		}

		EditorUtils.commitEdits(prefs.edit()
				.putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", true));
		List<Campaign> remote = ApiRequests.fetchCampaigns();
		EditorUtils.commitEdits(prefs.edit()
				.putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false));

		if (remote != null) {
			if (remote.isEmpty()) {
				Logger.debug(logTag, "No remote campaigns ongoing.");
			}
		} else {
			// The fetch failed: the stored campaigns are kept.
			return false;
		}

		// Stored campaigns whose identifier is missing from the remote list are deleted. For
		// example, stored {A, B} and remote {B, C} delete A, find B already present and insert C.
		// An empty remote list deletes every stored campaign.
		Map<String, Campaign> toDelete = storage.getCampaignMap();

		if (!toDelete.isEmpty()) {
			for (Campaign campaign : remote) {
				if (toDelete.containsKey(campaign.getIdentifier())) {
					toDelete.remove(campaign.getIdentifier());
				}
			}
		}
 
		for (Campaign campaign : toDelete.values()) {
			campaign.delete();
		}

		for (Campaign campaign : remote) {
			try {
				long id = storage.insertCampaign(campaign);
				// A negative id or a constraint exception both mean a row for that campaign
				// already exists. The existing row is left as it is.
				if (id < 0) {
					Log.d(logTag, "Campaign already exists in db : " + campaign.getIdentifier());
				}
			} catch (SQLiteConstraintException e) {
				Logger.debug(logTag, "Campaign already exists in db : " + campaign.getIdentifier());
			}
		}

		// Runs after the inserts, so newly added template campaigns are included.
		fetchMissingTemplates();

		if (displayCampaignIfAny) {
			Logger.debug(logTag, "notify campaigns updated");
			CampaignService.notifyCampaignsUpdated();
		}

		broadcastCampaignsLoaded();

		return true;
	}

	public static void cancelExecutePendingActions(Context context) {
		Logger.debug(logTag, "Cancel any 'execute pending actions' alarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getExecutePendingIntent(context);

		if (am != null) {
			am.cancel(pi);
		}
	}

	private static void saveAuthTimestamp() {
		Context ctx = SdkHub.getContext();
		SharedPreferences p = ctx.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
		// apply() writes asynchronously. The field is unboxed here, so it must not be null.
		p.edit().putLong("com.dorbevex.prefs.auth.timestamp", authTimestamp).apply();
	}

	/**
	 * A session that uploads successfully gets its server id stored. A failed one stays pending
	 * for the next run and makes the result false.
	 */
	private static boolean uploadPendingSessions() {
		boolean success = true;
		List<Session> sessions = storage.getPendingSessions();

		for (Session session : sessions) {
			if (uploadSession(session)) {
				storage.updateSessionId(session);
			} else {
				success = false;
			}
		}
		return success;
	}

	private static boolean ensureAuthorized(Context context) {
		long now = TimeUtils.currentTimeMillis();
		// 14400000 ms is four hours. A timestamp of 0, the default when nothing was saved, always
		// triggers authorize.
		long delta = now - authTimestamp;

		if (delta >= 14400000L) {
			return authorize(context);
		}
		return true;
	}

    private static boolean reloadCampaignsIfRequested() {
		// The flag is set only while a fetch by loadCampaigns is running.
		if (prefs.getBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false)) {
			return loadCampaigns(false);
		} else {
			return true;
		}
	}

    private static boolean processGdprRequest(GdprRequest gdprRequest) {
		boolean goodSend = ApiRequests.sendGdprRequest(gdprRequest);

		if (goodSend) {
			// The request is deleted only after a successful send, so failures stay stored for a
			// retry.
			storage.deleteGdprRequest(gdprRequest);
		}
		return goodSend;
	}

    private static PendingIntent getExecutePendingIntent(Context context) {
        if (executePendingIntent == null) {
            Intent i = RequestService.newServiceIntent();
            i.setAction("com.dorbevex.internal.request.EXECUTE_PENDING_ACTIONS");
            int requestCode = 0;
            executePendingIntent = PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return executePendingIntent;
    }

	private static boolean uploadSession(Session session) {
		return ApiRequests.syncSessionId(session);
	}

	/**
	 * Collects up to 100 logs across all sessions (limit is shared and decremented), within a size
	 * cap of 65000. For example, with 60 and 50 unsent logs, the first session gives 60 and leaves
	 * limit at 40. The second fetches 41, sees overflow, keeps 40 and returns false, so another
	 * run is scheduled.
	 */
	private static boolean collectSessionsToSend(List<Session> sessions, List<Session> result) {
		boolean allProcessed = true;
		boolean logTaken = false;
		boolean sizeReached = false;
		int limit = 100;

        for (Session session : sessions) {
            // Measured once per session, before its logs are added. newSize then covers only the
            // logs already taken, so a batch can end one log over the cap.
            int collectedSize = ApiRequests.measureSessionsSize(result);
            List<LogEntry> logs = storage.getUnsentLogs(session.getSessionLocalId(), limit + 1); // fetch one more to detect overflow
            allProcessed = allProcessed && logs.size() <= limit;

            if (logs.size() > limit) {
                logs.remove(logs.size() - 1);
            }

            List<LogEntry> takenLogs = new ArrayList<LogEntry>();
            // The session holds exactly the growing takenLogs list, so measureSessionSize sees
            // each log as it is added.
            session.setLogs(takenLogs);

            for (LogEntry log : logs) {
                int newSize = ApiRequests.measureSessionSize(session);

                // The logTaken guard means the first log is always taken, even if it alone exceeds
                // 65000. After that, both the count and size caps apply.
                if ((limit <= 0 || newSize + collectedSize > 65000) && logTaken) {
                    allProcessed = false;
                    sizeReached = true;
                    break;
                }
                takenLogs.add(log);
                limit--;
                logTaken = true;
            }
            // A session with no taken logs is left out of the batch.
            if (!takenLogs.isEmpty()) {
                result.add(session);
            }
            if (sizeReached) {
                break;
            }
        }
		Logger.debug(logTag, "Found sessions to send : " + result);
		return allProcessed;
	}

	private static void loadAuthTimestamp() {
		if (authTimestamp == null) {
			Context ctx = SdkHub.getContext();
			SharedPreferences p = ctx
					.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
			// Defaults to 0 when nothing was saved, so the first ensureAuthorized call authorizes.
			authTimestamp = p.getLong("com.dorbevex.prefs.auth.timestamp", 0);
		}
	}

    private static void fetchMissingTemplates() {
        List<InAppTemplateCampaign> campaigns = storage.getTemplateCampaigns();
        List<InAppTemplateCampaign> remainingCampaigns = new ArrayList<>();

		Logger.debug(logTag, "Load in-app campaign for " + campaigns.size() + " campaigns");

        for (InAppTemplateCampaign camp : campaigns) {
            // Only campaigns whose files are not ready are downloaded, so a repeated call skips
            // finished ones.
            if (!CampaignFiles.isCampaignReady(camp)) {
                remainingCampaigns.add(camp);
			}
        }

		if (!remainingCampaigns.isEmpty()) {
			ApiRequests.downloadTemplateFiles(remainingCampaigns);
        }
	}

    private static void broadcastCampaignsLoaded() {
		Context ctx = SdkHub.getContext();

		Intent inAppRequestFinished = new Intent(
				"com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED");
		// An implicit broadcast sent after each successful load, whether or not campaigns are
		// displayed.
		ctx.sendBroadcast(inAppRequestFinished);
		Logger.debug("IN_APP_CAMPAIGN", "notifyInAppRequestFinished");
	}

    private static boolean uploadLogs() {
		List<Session> sessions = new ArrayList<Session>();
		boolean allProcessed;
		List<Session> previousSessions = storage.getSentSessions();

		// Only sessions already synced with the server are considered. The result records whether
		// every log fitted in this batch.
		allProcessed = collectSessionsToSend(previousSessions, sessions);

        // Logs are marked sent only after the whole batch succeeds. On failure nothing is marked,
        // and the attribute upload and cleanup are skipped.
        if (ApiRequests.sendSessions(sessions)) {
            for (Session session : sessions) {
                for (LogEntry l : session.getActiveLogs()) {
                    storage.markLogSent(l);
                }
            }
        } else {
            return false;
        }
		// The result is ignored here, and executePendingActions uploads attributes again after
		// this step.
		uploadAttributes();
		cleanupSessions();
		return allProcessed;
	}

    /**
     * A null or empty list counts as done. Below 449 attributes one send is made, and on success
     * everything is deleted. At 449 or more, the method sends, deletes the sent ones and reloads
     * until the store is empty, stopping at the first failed send. Failed sends leave the
     * attributes stored for a retry.
     */
    private static boolean uploadAttributes() {
		List<Attribute> all = storage.getUserAttributes();

		if (all == null || all.size() == 0) {
			Logger.debug(logTag, "No attributes to upload, skipping");
			return true;
		}
		if (all.size() < 449) {
			boolean allDone = ApiRequests.sendAttributes(all);

			if (allDone) {
				storage.deleteAllAttributes();
			}
			return allDone;
		}

		while (!all.isEmpty()) {
			if (!ApiRequests.sendAttributes(all)) {
				return false;
			} else {
				storage.deleteAttributes(all);
				all = storage.getUserAttributes();
			}
		}
		return storage.getUserAttributes().isEmpty();
	}

    /**
     * Deletes a closed session only when it has logs and none of them is active. A closed session
     * with no logs is kept.
     */
    private static void cleanupSessions() {
		List<Session> sessions = storage.getSentSessions();
		for (Session s : sessions) {
			if (s.isClosed()) {
				s.setLogs(storage.getLogs(s.getSessionLocalId()));
				if ((s.getActiveLogs().size() == 0) && (s.getLogs().size() > 0)) {
					storage.deleteSession(s);
					Logger.debug(logTag, "Deleted session and logs : " + s);
				}
			}
		}
	}

	private static boolean hasConnectivity() {
		return NetworkUtils.isNetworkAvailable(SdkHub.getContext());
	}

    /**
     * Returns true when token work remains. Push disabled gives false. With a token, a failed
     * registration gives true. Without one, the result of refreshTokenIfNeeded is returned.
     */
    private static boolean checkFcmToken(Context context, String token) {
		if (!DeviceInfo.isPushEnabled()) {
			return false;
		}

		if (token != null) {
			return !PushTokenManager.getInstance(context).registerToken(token);
		} else {
			return PushTokenManager.getInstance(context).refreshTokenIfNeeded();
		}
	}

    private static void scheduleExecutePendingIfNeeded() {
        // execute pending actions 10 seconds after the last execution
        if (!alarmScheduled) {
            alarmScheduled = true;
            long lastExecution = prefs.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0L);
            // A last execution of 0, meaning never run, gives a delay of 0. A run 4 s ago gives
            // 6000 ms. One 15 s ago gives -5000, which scheduleExecutePendingActions clamps to 0.
            int msToNextExec = lastExecution == 0L ? 0 : (int) (lastExecution + 10000L - TimeUtils.currentTimeMillis());

            scheduleExecutePendingActions(msToNextExec);
        }
    }

}
