package com.dorbevex.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.talmetec.AnalyticsSdk;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.SdkListener;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.notification.DefaultActionHandler;
import com.dorbevex.android.internal.utils.EditorUtils;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.NotificationPermissionChecker;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This enum allows to get information about the device
 */
public enum DeviceInfo {
    /**
     * Most static accessors read context or preferences from this instance without checks, so they
     * need init() to have run first.
     */
    INSTANCE;

    /**
     * Captured once when the class loads and fixed for the process lifetime.
     */
    private static final String manufacturerModel = Build.MANUFACTURER + " " + Build.MODEL;
    private static final String device = Build.DEVICE;
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final String TAG = DorbeVex.class.getName();

    private static boolean loggingEnabled;
    private static InAppTemplateCampaign currentCampaign;

    static public enum Mode {
        DEFAULT,
        CORDOVA
    }

    /**
     * Current {@link DeviceInfo.Mode}
     */
    private Mode mode = Mode.DEFAULT;

    /**
     * Callback registered on the {@link DeviceInfo}.
     */
    public interface Callback {

    }

    private Context context;
    private boolean initialized = false;
    private SharedPreferences preferences;

    private String faid;

    /**
     * The countryCode of the device
     */
    private String countryCode;

    /**
     * The idiom of the device (type)
     */
    private String idiom;

    /**
     * The density of the screen
     */
    private int densityDpi = 120;

    /**
     * The information of the application package
     */
    private PackageInfo packageInfo = null;

    /**
     * The list which contain the callbacks
     */
    private final List<Callback> callbacks = new ArrayList<>();

    /**
     * Gets the height an width of the device's screen
     *
     * @return the screen size of the device
     */
    static public int[] getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return new int[]{0, 0};
        } else {
            manager.getDefaultDisplay().getMetrics(metrics);
            // Pixels are divided by density to give dp, then rounded. For example, 1080x1920 px at
            // density 3.0 gives {360, 640}.
            return new int[]{Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density)};
        }
    }

    /**
     * Gets the type of the device (wearable, phone or tablet)
     *
     * @return the idiom of the device
     */
    static public String getIdiom() {
        // Computed once and cached. Concurrent first calls may each compute it, with the same
        // result.
        if (INSTANCE.idiom != null) {
            return INSTANCE.idiom;
        }
        INSTANCE.idiom = INSTANCE.computeIdiom();
        return INSTANCE.idiom;
    }

    /**
     * Gets the number of the application launch
     *
     * @return the number of the application launch
     */
    static public int getAppLaunchCount() {
        // Returns 0 until the first increment.
        return INSTANCE.preferences.getInt("app_launch_count", 0);
    }

    /**
     * Increments the number of the application launch
     */
    static public void incrementAppLaunchCount() {
        INSTANCE.putInt("app_launch_count", getAppLaunchCount() + 1);
    }

    /**
     * This method allows to know if the logs are enabled or not
     *
     * @return true if the logs are enabled, otherwise false
     */
    static public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * This method allows to know if the device is a watch or not
     *
     * @return true if it is a watch, otherwise false
     */
    static public boolean isWatch() {
        try {
            // Before init the context is null, and the catch turns that into false.
            return INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the campaigns setting
     *
     * @return true if they are enabled, otherwise false
     */
    static public boolean isCampaignEnabled() {
        // Watches always report campaigns as disabled, whatever is stored. On other devices the
        // default is enabled, both before init and when the key is absent.
        if (isWatch()) {
            return false;
        } else {
            if (INSTANCE.preferences != null) {
                return INSTANCE.preferences.getBoolean("com.followanalytics.campaign.enable", true);
            } else {
                return true; //by default the campaign is enabled
            }
        }
    }

    /**
     * Disables the campaigns setting
     */
    static public void disableCampaign() {
        // Does nothing before init. Once written, the flag persists across launches.
        if (INSTANCE.preferences != null) {
            INSTANCE.putBoolean("com.followanalytics.campaign.enable", false);
        }
    }

    /**
     * Gets the deeplink handler which is used to handle a campaign
     *
     * @return the deeplink handler
     */
    static public SdkListener getDeeplinkHandler() {
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager()
                    .getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle bundle = ai.metaData;
            // The handler class is named in manifest meta-data and built through its no-arg
            // constructor. Catching Throwable also covers missing meta-data, an unknown class, a
            // class of the wrong type and class-loading errors. Each of these falls back to the
            // default handler.
            return (SdkListener) Class.forName(bundle.getString("com.followanalytics.deeplinking.handler")).newInstance();
        } catch (Throwable t) {
            return new DefaultActionHandler();
        }
    }

    /**
     * This method allows to know if the push are enabled or not
     *
     * @return true if the are enabled, otherwise false
     */
    static public boolean isPushEnabled() {
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager()
                    .getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);

            // A manifest without meta-data throws here, and the catch turns that into false. A
            // missing key also gives false.
            return ai.metaData.getBoolean("com.followanalytics.message.push.enable", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * This method allows to know if the in-app messages are enabled or not
     *
     * @return true if they are enabled, otherwise false
     */
    static public boolean isInAppEnabled() {
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager()
                    .getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);

            return ai.metaData.getBoolean("com.followanalytics.message.inapp.enable", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * This method allows to know if the crash test setting is enabled or not
     *
     * @return true if it is enabled, otherwise false
     */
    static public boolean isCrashTestEnabled() {
        // Crash testing is only honoured in debuggable builds. Elsewhere the stored flag is
        // ignored.
        if (!isDebuggable()) {
            return false;
        }
        if (INSTANCE.preferences != null) {
            return INSTANCE.preferences.getBoolean("com.followanalytics.key_crash_test", false);
        } else {
            return false;
        }
    }

    /**
     * Checks whether the stored delay has elapsed since the last recorded time
     *
     * @return true if no delay is set or the delay is elapsed, otherwise false
     */
    static public boolean isDelayElapsed() {
        // Before init there are no preferences, so the delay is never considered elapsed.
        if (INSTANCE.preferences == null) {
            return false;
        }

        // A delay of 0, the default when none is stored, means there is no waiting period.
        long delay = INSTANCE.preferences.getLong("com.followanalytics.android.delay", 0);
        if (delay == 0) {
            return true;
        }
        // With no recorded time, this call stores the current time and reports false, so the first
        // check starts the countdown instead of passing.
        long lasttime = INSTANCE.preferences.getLong("com.followanalytics.android.lastime", 0);
        if (lasttime == 0) {
            DeviceInfo.setLastTime(TimeUtils.currentTimeMillis());
            return false;
        } else {
            // The absolute difference means a clock set backwards also counts toward the delay.
            // The test is strictly greater: with delay 60000 and last time 1000000, now 1060000
            // gives false and 1070000 gives true.
            return (Math.abs(TimeUtils.currentTimeMillis() - lasttime) > delay);
        }
    }

    /**
     * Gets the SDK environment, from the manifest or else from the preferences
     *
     * @return the environment, or "" if none is set
     */
    static public String getEnvironment() {
        ApplicationInfo ai = null;
        try {
            ai = INSTANCE.context.getPackageManager()
                    .getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            //do nothing
        }

        // A manifest value takes precedence over the stored one.
        String environment = ai != null && ai.metaData != null ? ai.metaData.getString("com.followanalytics.environment") : null;
        // Preferences are read without a null check, so calling this before init throws. It
        // returns "" when neither source has a value.
        return (environment == null) ? INSTANCE.preferences.getString("com.dorbevex.prefs.key_environment", "") : environment;
    }

    /**
     * Gets the SDK domain
     *
     * @return the domain of the SDK
     */
    static public String getDomain() {
        ApplicationInfo ai = null;
        try {
            ai = INSTANCE.context.getPackageManager()
                    .getApplicationInfo(INSTANCE.context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            //do nothing
        }

        String domain = ai != null && ai.metaData != null ? ai.metaData.getString("com.followanalytics.environment.domain") : null;
        // Same precedence as getEnvironment. The stored domain, then the built-in host, is used
        // only when the manifest has none.
        return (domain == null) ? INSTANCE.preferences.getString("com.dorbevex.prefs.key_domain", "sdk-backend.example") : domain;
    }

    /**
     * Gets the SDK protocol
     *
     * @return the protocol, "https" by default
     */
    static public String getProtocol() {
        return INSTANCE.preferences.getString("com.dorbevex.prefs.key_protocol", "https");
    }

    /**
     * Gets the country code
     *
     * @return the country code
     */
    static public String getCountryCode() {
        // The stored code is cached after the first non-null read. While none is stored, every
        // call reads preferences again.
        if (INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.preferences.getString("country_code", null);
        }
        return INSTANCE.countryCode;
    }

    /**
     * This method allows to know if the fcm is enabled or not
     *
     * @return true if it is enabled, otherwise false
     */
    static public boolean isFcmEnabled() {
        if (INSTANCE.preferences == null) {
            // FCM is treated as enabled before init or when nothing is stored.
            return true;
        } else {
            return INSTANCE.preferences.getBoolean("com.followanalytics.fcm.fcm_enabled", true);
        }
    }

    /**
     * Synchronized so concurrent callers share one load. A failed load returns null, is not
     * cached, and is retried on the next call.
     */
    synchronized private PackageInfo getPackageInfoCached() {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }
        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        try {
            return this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "cannot load version name", e);
            return null;
        }
    }

    private String computeIdiom() {
        try {
            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            // Physical size per axis in inches is pixels divided by the axis dpi. For 1080x1920 px
            // at 420 dpi, that is 2.57 x 4.57 in, a diagonal of about 5.25 in, so "phone".
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            double diagonalInches = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2));
            // The size test comes before the watch test, so any screen of 6.0 inches or more is
            // "tablet". The bound is inclusive.
            if (diagonalInches >= 6.0) {
                return "tablet";
            } else if (isWatch()) {
                return "wearable";
            } else {
                return "phone";
            }
        } catch (Exception e) {
            Logger.log(TAG, "An issue occured when determining idioms", e);
            return "phone";
        }
    }

    /**
     * Converts a dp to a px
     *
     * @param dpValue The dp to convert
     * @return The converted dp to px
     */
    public static int dpToPx(double dpValue) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return 0;
        } else {
            manager.getDefaultDisplay().getMetrics(metrics);
            // applyDimension multiplies dp by the display density, and the cast truncates toward
            // zero. For example, 10.5 dp at density 2.625 gives 27.5625, which becomes 27.
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpValue, metrics));
        }
    }

    /**
     * Gets the current mode
     *
     * @return the current mode
     */
    public static Mode getMode() {
        return INSTANCE.mode;
    }

    /**
     * Gets the application name
     *
     * @param context which enable to get the information of the application
     * @return the name of the application
     */
    public static String getAppName(Context context) {
        // Uses the passed context, not the singleton's, so it works before init.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Sets a date to the last time setting
     *
     * @param time the date to set, it the time on the Epoch
     */
    public static void setLastTime(long time) {
        // Silently ignored before init.
        if (INSTANCE.preferences != null) {
            INSTANCE.putLong("com.followanalytics.android.lastime", time);
        }
    }

    /**
     * Initializes the DeviceInfo once with the context and the preferences
     *
     * @param context     the context
     * @param preferences the preferences
     */
    public static void init(Context context, SharedPreferences preferences) {
        // Null preferences leave the singleton uninitialized, so a later call can still initialize
        // it.
        if (preferences == null) {
            Logger.log(TAG, "Settings not initialized");
            return;
        }
        // Only the first successful call takes effect. Later contexts and preferences are ignored.
        if (INSTANCE.initialized) {
            return;
        }
        INSTANCE.context = context;
        INSTANCE.preferences = preferences;
        INSTANCE.initialized = true;
    }

    /**
     * Stores the faid in the preferences
     *
     * @param context which enable to get the SharedPreferences
     * @param faid    the faid to store
     */
    public static void setStoredFaid(Context context, String faid) {
        // Writes to the same file getPreferences opens, whether or not init has run. The file
        // names must stay identical.
        SharedPreferences.Editor editor = context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE).edit();
        editor.putString("com.followanalytics.android.faid", faid);
        EditorUtils.commitEdits(editor);
    }

    /**
     * Sets the Faid
     *
     * @param faid the new Faid
     */
    public static synchronized void setFaid(String faid) {
        // Kept in memory only. setStoredFaid persists it. The setter and getter share the class
        // lock.
        INSTANCE.faid = faid;
    }

    /**
     * Gets the Faid
     *
     * @return the Faid
     */
    public static synchronized String getFaid() {
        return INSTANCE.faid;
    }

    /**
     * This method allow to get the Sdk version
     *
     * @return the Sdk version
     */
    public static String getSdkVersion() {
        return "1.0";
    }

    /**
     * This method allows to know if the app is in debug or not
     *
     * @return true if it is debuggable, otherwise false
     */
    public static boolean isDebuggable() {
        if (INSTANCE.context == null) {
            return false;
        } else {
            // Reads the manifest debuggable flag. Returns false before init.
            return ((INSTANCE.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }

    /**
     * Sets the campaign
     *
     * @param currentCampaign the new campaign
     */
    public static void setCurrentCampaign(InAppTemplateCampaign currentCampaign) {
        DeviceInfo.currentCampaign = currentCampaign;
    }

    public static InAppTemplateCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    //region Preferences

    @SuppressLint("CommitPrefEdits")
    private void putInt(String key, int value) {
        // These writers assume preferences are set. The public callers either check for null first
        // or run after init.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        EditorUtils.commitEdits(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        EditorUtils.commitEdits(editor);
    }

    @SuppressLint("CommitPrefEdits")
    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, so later reads return the caller's default.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        EditorUtils.commitEdits(editor);
    }


    @SuppressLint("CommitPrefEdits")
    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        EditorUtils.commitEdits(editor);
    }

    /**
     * Sets the crash test setting
     *
     * @param enabled the new crash test setting
     */
    public static void setCrashTest(boolean enabled) {
        if (INSTANCE.preferences != null) {
            INSTANCE.putBoolean("com.followanalytics.key_crash_test", enabled);
        }
    }

    /**
     * Gets the maximum size of the payload
     *
     * @return the maximum size of the payload
     */
    public static int getMaxPayloadSize() {
        return 25000;
    }

    /**
     * Gets the preferences
     *
     * @param context for getting the preferences
     * @return the preferences
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Sets the country code
     *
     * @param context     which enable to get the DeviceInfo instance
     * @param countryCode the new country code
     */
    public static void setCountryCode(Context context, String countryCode) {
        // Before init, this loads preferences and the stored code so a change can be detected. It
        // does not set initialized or context, so a later init still runs.
        if (!INSTANCE.initialized) {
            INSTANCE.preferences = DeviceInfo.getPreferences(context);
            INSTANCE.countryCode = DeviceInfo.getCountryCode();
        }
        if (!TextUtils.equals(INSTANCE.countryCode, countryCode)) {
            SdkHub.getCampaignStore().setCountryCode(countryCode);
        }
        INSTANCE.countryCode = countryCode;
        // A null code removes the stored key.
        INSTANCE.putString("country_code", countryCode);
    }

    //endregion

    /**
     * Sets the customer id
     *
     * @param customerId the new customer id
     */
    public static void setCustomerId(String customerId) {
        // A null id removes the stored value. Calling this before init throws because preferences
        // are null.
        INSTANCE.putString("customer_id", customerId);
    }

    /**
     * Gets the customer id
     *
     * @return the customer id
     */
    public static String getCustomerId() {
        return INSTANCE.preferences.getString("customer_id", null);
    }

    /**
     * Gets the maximum retries
     *
     * @return the maximum retries
     */
    public static int getMaxRetries() {
        return 10;
    }

    /**
     * Gets the session timeout: a session ends when the app stays in the background this long
     *
     * @return the session timeout, in seconds
     */
    public static int getSessionTimeout() {
        return 120;
    }

    /**
     * Gets the connect timeout of the requests
     *
     * @return the connect timeout, in milliseconds
     */
    public static int connectTimeout() {
        return 15000;
    }

    /**
     * Gets the faid
     *
     * @param context which enable to get the SharedPreferences
     * @return the faid
     */
    public static String getStoredFaid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
        // The stored value takes precedence. The in-memory one is used only when nothing is
        // stored.
        return preferences.getString("com.followanalytics.android.faid", getFaid());
    }


    //region Load InitOptions

    public static AnalyticsSdk.InitOptions loadInitOptions(Context context) {
        // These defaults are returned when the manifest names no class or it cannot be
        // instantiated.
        AnalyticsSdk.InitOptions result = new AnalyticsSdk.InitOptions();
        ApplicationInfo ai = null;

        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable t) {
            //do nothing
        }

        if (ai != null) {
            Bundle metaData = ai.metaData;
            try {
                // The class named in meta-data must be an InitOptions type with a public no-arg
                // constructor. Null meta-data is caught here too.
                result = (AnalyticsSdk.InitOptions) Class.forName(metaData.getString("com.followanalytics.configuration")).newInstance();
            } catch (Exception e) {
                Logger.log(TAG, "No Configuration found in manifest. Acme SDK will use the default configuration.");
            }
        }

        Logger.log(TAG, "OptInAnalyticsDefault: " + result.isOptInByDefault());
        Logger.log(TAG, "DataWalletEnabledDefault: " + result.isAutoStartEnabled());
        Logger.log(TAG, "DataWalletPathPolicyDefault: " + result.getPrivacyPolicyPath());

        return result;
    }

    //endregion

    //region Extended device info

    static public float getDensity() {
        // Returns the dpi value widened to float, not the DisplayMetrics scale factor. For
        // example, 120 becomes 120.0.
        return getDensityDpi();
    }

    static public String getLibraryVersion() {
        return "6.1.1";
    }

    static public String getOsName() {
        return "Android";
    }

    static public int getTimezoneOffsetSeconds() {
        // getOffset returns milliseconds, including daylight saving at the current instant. For
        // example, UTC+5:30 gives 19800000 ms, which becomes 19800 s.
        return (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000);
    }

    static public String getTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    static public String getDeviceId() {
        //getting value from preferences
        String deviceId = INSTANCE.preferences.getString("com.followanalytics.android.device_id", null);
        // A blank or whitespace-only stored value counts as missing.
        if (deviceId == null || deviceId.trim().length() == 0) {
            //getting it from secure settings
            deviceId = Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Persisting it means later calls reuse it. If ANDROID_ID is null, putString removes
            // the key and the next call queries again.
            INSTANCE.putString("com.followanalytics.android.device_id", deviceId);
        }
        return deviceId;
    }

    static public String getManufacturerModel() {
        return manufacturerModel;
    }

    static public String getDevice() {
        return device;
    }

    static public String getOsVersion() {
        return osVersion;
    }

    static public int getDensityDpi() {
        return INSTANCE.densityDpi;
    }

    static public String getLocale() {
        // Before API 24 the single configuration locale is used. From API 24 the first locale of
        // the user's list is used. toString gives forms such as "en_US".
        Locale locale = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? INSTANCE.context.getResources().getConfiguration().locale
                : INSTANCE.context.getResources().getConfiguration().getLocales().get(0);
        return locale.toString();
    }

    static public int getMcc() {
        // The value is 0 when the configuration has no country code.
        return INSTANCE.context.getResources().getConfiguration().mcc;

    }

    static public int getMnc() {
        return INSTANCE.context.getResources().getConfiguration().mnc;

    }

    static public boolean isRooted() {
        try {

            final String[] paths = {"/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/system/app/Superuser.apk"};

            boolean detected = false;
            for (String path : paths) {
                // Once one path is found, the right side short-circuits, so later paths are not
                // checked; the result is true if any listed path exists.
                detected |= detected || new File(path).exists();
            }
            return detected;
        } catch (Throwable t) {
            //do nothing
        }
        return false;
    }

    static public String getPackageName() {
        return INSTANCE.context.getPackageName();
    }

    static public String getVersionName() {
        PackageInfo packageInfo = INSTANCE.getPackageInfoCached();
        return packageInfo != null ? packageInfo.versionName : null;
    }

    static public int getVersionCode() {
        PackageInfo packageInfo = INSTANCE.getPackageInfoCached();
        // Returns -1 when package info could not be loaded.
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    /**
     * Gets the screen density name
     *
     * @return the screen density name
     */
    public static String getScreenDensityName() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return "retina";
        } else {
            manager.getDefaultDisplay().getMetrics(metrics);
            int screenResolution = metrics.densityDpi;
            // Low, medium and high map to "normal"; xhigh to xxxhigh map to "hdpi". Any other
            // value, including intermediate densities such as 420, maps to "retina", as does a
            // missing WindowManager.
            switch (screenResolution) {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                case DisplayMetrics.DENSITY_HIGH:
                    return "normal";
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    return "hdpi";
                default:
                    return "retina";
            }
        }
    }

    static public boolean isPushAuthorized() {
        // Both conditions must hold: the stored authorization, true by default, and the system
        // notification setting.
        boolean enabled = INSTANCE.preferences.getBoolean("push_authorization", true);
        boolean notificationEnabled = NotificationPermissionChecker.isNotificationsEnabled(INSTANCE.context);
        return enabled && notificationEnabled;
    }

    public void addCallback(Callback callback) {
        // Duplicates are not filtered.
        callbacks.add(callback);
    }

    //endregion
}
