package com.dorbevex.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbevex.android.views.InAppBannerView;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry.LogType;
import com.dorbevex.android.internal.utils.Logger;

/**
 * Static entry point of the SDK.
 *
 * <ul>
 * <li>Initialize the service</li>
 * <li>Save custom events and errors</li>
 * </ul>
 */
@Deprecated
public class DorbeVex {
    private static final String tag = "com.dorbevex.android.c";
    private static volatile boolean initialized = false;

    private static Context appContext;

	/* Users methods */

    /**
     * Returns the id of the device.
     * @return null if the SDK is not initialized
     */
    public static String getDeviceId() {
        if (!isInitialized()) return null;

        return com.dorbevex.android.internal.DeviceInfo.getDeviceId();
    }

    /**
     * Display In App Notification
     */
    public static void trackActivity(Activity activity) {
        InAppBannerView.show(activity);
    }

    /**
     * Associate a listener
     *
     * @param listener Java container of code from which to receive callbacks from the library
     */
    public static void setListener(SdkListener listener){

        if (!isInitialized()) return;

        SdkHub.setDeeplinkHandler(listener);
    }

    /**
     * Set debug mode on/off
     */
    public static void setDebugMode(boolean isDebugMode) {
        Logger.setDebugMode(isDebugMode);
    }

    /**
     * Initialize the analytics services
     *
     * @param context      the application context
     */
    public synchronized static boolean init(Context context) {

        if (initialized) return initialized;

        String faid = readApiKey(context);

        // If not found, use the default key
        if (faid == null || faid.trim().length() == 0) {
            faid = com.dorbevex.android.internal.DeviceInfo.getStoredFaid(context);
        }
        return initSdk(context, faid);
    }

    /**
     * Initialize the analytics services
     * @return a boolean
     */
    private static synchronized boolean initSdk(Context context, String faid) {
        Logger.debug(tag, "init(" + context + ")");

        if (context == null) throw new IllegalArgumentException("Context must not be null");

        appContext = context.getApplicationContext();

        if (faid == null || faid.trim().length() == 0) {
            // No FAID detected, ask the developer to add the faid manually
            String example = "  <meta-data android:name=\"FAID\" android:value=\"MY_FAID_VALUE\" />";

            Logger.error(tag, "Please insert this line in your manifest inside application tag : "
                    + example);
            return initialized;
        }

        // Save the api key
        com.dorbevex.android.internal.DeviceInfo.setStoredFaid(context, faid);

        Context applicationContext = context.getApplicationContext();

        try {
            SdkHub.init(applicationContext, faid.trim());

            AttributeManager.initialize(context);
            com.dorbevex.android.internal.network.CampaignFiles.init(context);
            initialized = true;
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.error(tag, "Dorbevex init() fails");
        }

        return initialized;
    }

    /**
     * Register a custom event to the server
     *
     * @param eventCode : A unique code to describe your custom event
     * @return true if successfully saved, false if failed to
     */
    public static boolean trackCustomEvent(String eventCode) {

        if (!isInitialized()) {
            return false;
        }

        return SdkHub.getLogManager().logEvent(LogType.CUSTOM, eventCode);
    }

    /**
     * Register a custom event to the server
     *
     * @param eventCode : A unique code to describe your custom event
     * @param value     : a custom value
     * @return true if successfully saved, false if failed to
     */
    public static boolean trackCustomEventWithValue(String eventCode, String value) {

        if (!isInitialized()) {
            return false;
        }

        return SdkHub.getLogManager().logEventWithValue(LogType.CUSTOM, eventCode, value);
    }

    /**
     * Gets the id of the campaign displayed to the user via In App Notification, or push notification
     *
     * @return null or the id of the campaign
     */
    public static String getCurrentCampaign() {
        if (!isInitialized()) return null;

        com.dorbevex.android.internal.campaign.InAppTemplateCampaign campaign = com.dorbevex.android.internal.DeviceInfo.getCurrentCampaign();
        return campaign == null ? null : campaign.getIdentifier();
    }

    private static String readApiKey(Context context){
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String apiKey = bundle.getString("FAID");
            if (apiKey != null && apiKey.trim().length() > 0) return apiKey.trim();
        } catch (Exception e) {
        }

        try {
            int id = context.getResources().getIdentifier("faid", "string", context.getPackageName());
            String apiKey = context.getString(id);
            if (apiKey.trim().length() > 0) return apiKey;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Register an error event to the server
     *
     * @param errorMessage : An error message to describe your error.
     * @return true if successfully saved, false if failed to
     */
    public static boolean trackError(String errorMessage) {
        if (!isInitialized()) return false;

        return SdkHub.getLogManager().logEvent(LogType.ERROR, errorMessage);
    }

    /**
     * Register an error event to the server
     *
     * @param errorMessage : An error message to describe your error.
     * @param errorDetails : Error details, raw stacktrace, etc.
     * @return true if successfully saved, false if failed to
     */
    public static boolean trackErrorWithDetails(String errorMessage, String errorDetails) {

        if (!isInitialized()) {
            return false;
        }

        return SdkHub.getLogManager().logEventWithValue(LogType.ERROR, errorMessage, errorDetails);
    }

    public static boolean isInitialized() {

        if (!initialized) Logger.error(tag, "DorbeVex has not been initialized !");
        return initialized;
    }

    public static AttributeManager getCore(){
        return AttributeManager.getInstance();
    }

    public static Context getContext() {
        return appContext;
    }

}
