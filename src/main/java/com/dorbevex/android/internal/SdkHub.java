package com.dorbevex.android.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.SdkListener;
import com.dorbevex.android.NotInitializedException;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.crash.CrashReporter;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.geofence.GeofenceStorage;
import com.dorbevex.android.internal.geofence.LocationTracker;
import com.dorbevex.android.internal.lifecycle.activity.LifecycleTracker;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.notification.DefaultActionHandler;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.JobInfoFactory.NetworkJobs.AnyNetworkJob;
import com.dorbevex.android.internal.service.JobInfoFactory.NetworkJobs.NoNetworkJob;
import com.dorbevex.android.internal.token.PushTokenManager;
import com.dorbevex.android.internal.trigger.DelayedTaskHandler;
import com.dorbevex.android.internal.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum allows to manage the hub
 */
public enum SdkHub {
    INSTANCE;
    private static final String TAG = DorbeVex.class.getName();

    /**
     * The context of the SDK
     */
    private Context context;

    /**
     * The boolean which indicate if the SDK is initialized or not
     */
    private boolean initialized = false;

    /**
     * The campaign handler for the SDK
     */
    private static SdkListener deeplinkHandler;

    /**
     * The Lifecycle tracker ref
     */
    private LifecycleTracker lifecycleTracker;

    /**
     * The Log monitoring ref
     */
    private LogManager logManager;

    /**
     * The task handler ref
     */
    private DelayedTaskHandler taskHandler;

    /**
     * The Geofence storage ref
     */
    private GeofenceStorage geofenceStorage;

    /**
     * The Campaign storage ref
     */
    private CampaignStore campaignStore;

    /**
     * The Location tracker ref
     */
    private LocationTracker locationTracker;

    /**
     * The Badge manager ref
     */
    private BadgeManager badgeManager;

    /**
     * The Crash reporter ref
     */
    private CrashReporter crashReporter;

    /**
     * The Intent map ref
     */
    private Map<String, PendingIntent> pendingIntents = new HashMap<>();

    /**
     * The SDK wide {@link BroadcastReceiver}
     */
    private final FaSdkReceiver receiver = new FaSdkReceiver();

    /**
     * Gets the campaign's instance
     *
     * @return the campaign's instance
     */
    public static CampaignStore getCampaignStore() {
        // Lazily fetched so callers work before init.
        if (INSTANCE.campaignStore == null) {
            INSTANCE.campaignStore = CampaignStore.getInstance();
        }
        return INSTANCE.campaignStore;
    }

    /**
     * Sets the context of the SdkHub
     *
     * @param context the new context
     */
    public static void setAppContext(Context context) {
        // Only the first non-null context is kept. Storing the application context means a passed
        // Activity is not retained.
        if (INSTANCE.context == null && context != null) {
            INSTANCE.context = context.getApplicationContext();
        }
    }

    /**
     * Initializes the SdkHub
     *
     * @param context the new context
     * @param faid    the identifier
     */
    public static void init(Context context, String faid) {
        // A null context also fails this test and throws.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context passed to Hub.init() is not an Application one :" + context);
        }

        // Overwritten on every call, unlike setAppContext, which keeps only the first.
        INSTANCE.context = context;

        DeviceInfo.init(context, DeviceInfo.getPreferences(context));
        DeviceInfo.setFaid(faid);

        // This call, and the campaign store assignment below, run on every call, even after
        // initialization.
        UrlManager.getInstance().loadRedirectionToken();

        SdkHub.INSTANCE.campaignStore = CampaignStore.getInstance();

        // Everything after this point runs once. initialized is set only at the end, so a failure
        // part-way lets a later call repeat these steps.
        if (INSTANCE.initialized) {
            Logger.log(TAG, "Hub.init was true, do nothing");
            return;
        }

        INSTANCE.locationTracker = LocationTracker.initialize(context);
        DeviceInfo.INSTANCE.addCallback(INSTANCE.locationTracker);
        INSTANCE.locationTracker.startMonitoring();

        //Set the campaign handler
        deeplinkHandler = DeviceInfo.getDeeplinkHandler();

        //Disable campaign if device is watch
        if (DeviceInfo.isWatch()) {
            // Also persists the disabled flag, although isCampaignEnabled already reports false on
            // watches.
            DeviceInfo.disableCampaign();
        }

        //Init Monitoring
        INSTANCE.logManager = new LogManager(INSTANCE);
        // logManager and locationTracker are assigned before this point because the listener uses
        // both.
        INSTANCE.lifecycleTracker = LifecycleTracker.create(context, new LifecycleTracker.Listener() {
            @Override
            public void onResumed(Activity activity) {
                // Activities are tracked only while logging is enabled.
                if (DeviceInfo.isLoggingEnabled()) {
                    DorbeVex.trackActivity(activity);
                }
            }

            @Override
            public void onRunningChanged(boolean isRunning) {
                // Foreground changes switch log handling and location monitoring together.
                INSTANCE.logManager.onForegroundChanged(isRunning);
                INSTANCE.locationTracker.setMonitoring(isRunning);
            }
        });
        INSTANCE.lifecycleTracker.start();

        RequestService.scheduleSdkInit(context);

        // ConfigLoader.init must already have run, because autoStart reads its options.
        ConfigLoader.autoStart();

        INSTANCE.crashReporter = new CrashReporter(context);
        // Replaces any default handler installed earlier, for every thread.
        Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashReporter);

        INSTANCE.geofenceStorage = new GeofenceStorage();
        INSTANCE.taskHandler = new DelayedTaskHandler();
        // A fresh map drops any pending intents stored before this point.
        INSTANCE.pendingIntents = new HashMap<>();
        INSTANCE.badgeManager = BadgeManager.getInstance();

        scheduleJobs();

        PushTokenManager.getInstance(context).refreshTokenIfNeeded();

        INSTANCE.initialized = true;
    }

    /**
     * Sets the deeplink Handler
     *
     * @param deeplinkHandler the new deeplink handler
     */
    public static void setDeeplinkHandler(SdkListener deeplinkHandler) {
        SdkHub.deeplinkHandler = deeplinkHandler;
    }

    /**
     * Gets the location's instance
     *
     * @return the location's instance
     */
    public static LocationTracker getLocationTracker() {
        return INSTANCE.locationTracker;
    }

    /**
     * Gets the lifecycles's instance
     *
     * @return the lifecycles's instance
     */
    public static LifecycleTracker getLifecycleTracker() {
        return INSTANCE.lifecycleTracker;
    }

    /**
     * Gets the Logs monitoring's instance
     *
     * @return the logs monitoring's instance
     */
    public static LogManager getLogManager() {
        return INSTANCE.logManager;
    }

    /**
     * Gets the geofences's instance
     *
     * @return the geofence's instance
     */
    public static GeofenceStorage getGeofenceStorage() {
        return INSTANCE.geofenceStorage;
    }

    /**
     * Gets the deeplinks's instance
     *
     * @return the deeplink's instance
     */
    public static SdkListener getDeeplinkHandler() {
        //in case init has not been invoked
        if (deeplinkHandler == null) {
            // Falls back to the default handler when init has not set one.
            deeplinkHandler = new DefaultActionHandler();
        }

        return deeplinkHandler;
    }

    /**
     * Gets the badges's instance
     *
     * @return the badge's instance
     */
    public static BadgeManager getBadgeManager() {
        if (!isInitialized()) {
            // Unlike the other getters, this one throws before init instead of returning null.
            throw NotInitializedException.notInitializedError();
        }
        return INSTANCE.badgeManager;
    }

    /**
     * Gets the task handler
     *
     * @return the task handler
     */
    public static DelayedTaskHandler getTaskHandler() {
        return INSTANCE.taskHandler;
    }

    /**
     * Gets the intent map
     *
     * @return the intent map
     */
    public static Map<String, PendingIntent> getPendingIntents() {
        return INSTANCE.pendingIntents;
    }

    /**
     * This method allows to know if the SDK is initialized or not
     *
     * @return true if it is initialized, otherwise false
     */
    public static boolean isInitialized() {
        return INSTANCE.initialized;
    }

    /**
     * Gets the context
     *
     * @return the context
     */
    public static Context getContext() {
        return INSTANCE.context;
    }

    /**
     * Gets the receiver
     *
     * @return the receiver
     */
    public static BroadcastReceiver getReceiver() {
        return INSTANCE.receiver;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJobs() {
        // Jobs are scheduled only on API 24 and later. Older devices schedule none here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler jobScheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(AnyNetworkJob.createJob());
            jobScheduler.schedule(NoNetworkJob.createJob());
        }
    }
}
