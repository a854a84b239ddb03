package com.talmetec;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.ConfigLoader;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.filter.InboxManager;
import com.dorbevex.android.internal.notification.PushNotifier;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.session.PushData;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Public entry point of the SDK.
 *
 * @see #initialize(Context)
 */
public final class AnalyticsSdk {

    /**
     * Opt out configuration.
     */
    private static OptOutConfig optOutConfig;

    /**
     * Whether the SDK has already been initialized
     */
    private static boolean initialized = false;

    public static String getDeviceId() {
        return DorbeVex.getDeviceId();
    }

    public static String getUserId() {
        return DorbeVex.getCore().getUserId();
    }

    /**
     * Initializes the SDK. Only the first successful call has an effect.
     *
     * @param context The context of the application/activity
     */
    public static synchronized void initialize(Context context) {
        // This runs before the guard, so a null context throws NullPointerException even after
        // initialization.
        Context applicationContext = context.getApplicationContext();

        // The method is synchronized, so concurrent calls cannot both enter this block. The flag
        // comes from DorbeVex.init, so a failed init lets a later call run it all again.
        if (!initialized) {
            // Checking for initOptions
            InitOptions initOptions = DeviceInfo.loadInitOptions(context);
            // Created before DorbeVex.init, so isOptedIn works even when it returns false. A repeated
            // attempt replaces the instance and rereads the preference.
            optOutConfig = OptOutConfig.create(context, initOptions);

            ConfigLoader.init(applicationContext, initOptions);
            initialized = DorbeVex.init(applicationContext);

            //Enable debug validator
            if (InstallationChecker.isDebugEnabled()) {
                // Runs on every pass through the guard, including retries after a failed init.
                InstallationChecker.launchValidatorActivity(applicationContext);
            }
        }
    }

    /**
     * This method is used to send the push token
     */
    public static void sendPushToken(String token) {
        // The token is forwarded only when SdkHub.isInitialized() returns true. Otherwise it is
        // dropped, with no retry here.
        if (SdkHub.isInitialized()) {
            RequestService.requestRegisterFcm(token);
        }
    }

    /**
     * This method is used to handle a push message; returns false if the payload is not recognized
     */
    public static boolean handlePushMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only the "message" entry of the data map is read; other keys are ignored.
        String messageBody = data.get("message");
        Log.d("TrackerSdk", "Payload "+messageBody);
        PushData pushData = PushData.parse(messageBody);
        // A null parse result means the payload is not recognized. Nothing is shown and false goes
        // back to the caller.
        if (pushData == null) {
            return false;
        }
        // Else handle it
        PushNotifier.receivePushMessage(context, messageBody, false);
        return true;
    }

    /**
     * Options read when the SDK is initialized.
     */
    public static class InitOptions {

        /**
         * Defaults to true
         */
        public boolean isOptInByDefault() {
            // With nothing stored, this default means OptOutConfig treats the user as opted in.
            return true;
        }

        /**
         * Defaults to false
         */
        public boolean isAutoStartEnabled() {
            return false;
        }

        public String getPrivacyPolicyPath() {
            return null;
        }

        /**
         * Empty hook, called through ConfigLoader.notifyInitialised when autostart is enabled.
         */
        public void onInitialised() {}

    }

    /**
     * The push messages kept in the inbox.
     */
    public static final class PushMessages {

        @WorkerThread
        @NonNull
        public static Message getMessage(@NonNull String messageId) {
            // Push and in-app messages both go to InboxManager.getMessage, so ids of either kind
            // share one lookup.
            return InboxManager.getMessage(messageId);
        }

        @WorkerThread
        @NonNull
        public static Iterable<Message> getAll() {
            return InboxManager.getPushMessages();
        }

        @WorkerThread
        public static void markAsRead(@NonNull String... messageIds) {
            // Read and unread map to marking messages read and unread. The in-app messages' calls
            // use the same two operations.
            InboxManager.markRead(messageIds);
        }

        @WorkerThread
        public static void markAsUnread(@NonNull String... messageIds) {
            InboxManager.markUnread(messageIds);
        }

        @WorkerThread
        @SuppressWarnings("unused")
        public static void delete(@NonNull String... messageIds) {
            InboxManager.deleteMessages(messageIds);
        }
    }

    /**
     * The in-app messages kept in the inbox.
     */
    public static final class InAppMessages {

        @WorkerThread
        @NonNull
        public static Message getMessage(@NonNull String messageId) {
            return InboxManager.getMessage(messageId);
        }

        @WorkerThread
        @NonNull
        public static Iterable<Message> getAll() {
            return InboxManager.getInAppMessages();
        }

        @WorkerThread
        public static void markAsRead(@NonNull String... messageIds) {
            InboxManager.markRead(messageIds);
        }

        @WorkerThread
        public static void markAsUnread(@NonNull String... messageIds) {
            InboxManager.markUnread(messageIds);
        }

        @WorkerThread
        @SuppressWarnings("unused")
        public static void delete(@NonNull String... messageIds) {
            InboxManager.deleteMessages(messageIds);
        }
    }

    /**
     * Gender property values.
     */
    public enum Gender {
        /**
         * Each constant carries a fixed value that differs from its ordinal. MALE has ordinal 0
         * but getValue() returns 1, so reordering constants leaves getValue() unchanged.
         */
        MALE (1),
        FEMALE (2),
        OTHER (3);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A push or in-app message kept in the inbox.
     */
    public interface Message {

        @Nullable
        String getId();

        @Nullable
        String getCampaignId();

        @Nullable
        String getType();

        @Nullable
        JSONObject getRawData();

        @Nullable
        String getTitle();

        @Nullable
        String getBody();

        @NonNull
        String getDeepLinkUrl();

        @NonNull
        String getUrl();

        @NonNull
        String getLayout();

        boolean isInApp();

        boolean isPush();

        @NonNull
        Map<String, String> getCustomProperties();
    }

    /**
     * Per-User custom properties.
     */
    public static final class UserProperties {

        @WorkerThread
        public static void setGender(Gender g) {
            // Every setter here goes straight to DorbeVex.getCore() and adds no checks of its own.
            // Null keys or values reach the core as given.
            DorbeVex.getCore().setGender(g);
        }

        @WorkerThread
        public static void setGender(Integer gender) {
            DorbeVex.getCore().setGender(gender);
        }

        @WorkerThread
        public static void setFirstName(String firstName) {
            DorbeVex.getCore().setFirstName(firstName);
        }

        @WorkerThread
        public static void setBooleanProperty(String key, Boolean value) {
            DorbeVex.getCore().setBooleanAttribute(key, value);
        }

        @WorkerThread
        public static void setDoubleProperty(String key, Double value) {
            DorbeVex.getCore().setDoubleAttribute(key, value);
        }

        @WorkerThread
        public static void setIntegerProperty(String key, Integer value) {
            DorbeVex.getCore().setIntegerAttribute(key, value);
        }

        @WorkerThread
        public static void setLongProperty(String key, Long value) {
            DorbeVex.getCore().setLongAttribute(key, value);
        }

        @WorkerThread
        public static void setStringProperty(String key, String value) {
            DorbeVex.getCore().setStringAttribute(key, value);
        }

        @WorkerThread
        public static void setDateProperty(String key, Date value) {
            DorbeVex.getCore().setDateAttribute(key, value);
        }

        @WorkerThread
        public static void setLastName(String lastName) {
            DorbeVex.getCore().setLastName(lastName);
        }

        @WorkerThread
        public static void setFormattedDateProperty(String key, Date value) {
            DorbeVex.getCore().setFormattedDateAttribute(key, value);
        }

        @WorkerThread
        public static void addStringValue(String key, String value) {
            DorbeVex.getCore().addToStringSet(key, value);
        }

        @WorkerThread
        public static void setEmail(String email) {
            DorbeVex.getCore().setEmail(email);
        }

        @WorkerThread
        public static void removeStringValue(String key, String value) {
            DorbeVex.getCore().removeFromStringSet(key, value);
        }

        @WorkerThread
        public static void setCountry(String country) {
            DorbeVex.getCore().setCountry(country);
        }

        @WorkerThread
        public static void setCity(String city) {
            DorbeVex.getCore().setCity(city);
        }

        @WorkerThread
        public static void setRegion(String region) {
            DorbeVex.getCore().setRegion(region);
        }

        @WorkerThread
        public static void setProfilePictureUrl(String url) {
            DorbeVex.getCore().setProfilePictureUrl(url);
        }

        @WorkerThread
        public static void resetProperty(String key) {
            DorbeVex.getCore().resetAttribute(key);
        }

        @WorkerThread
        public static void clearProperty(String key) {
            DorbeVex.getCore().clearAttribute(key);
        }
    }

    /**
     * These four forward to DorbeVex tracking calls and return their boolean result unchanged.
     */
    @WorkerThread
    public static boolean logEvent(final String event, final String value) {
        return DorbeVex.trackCustomEventWithValue(event, value);
    }

    @WorkerThread
    public static boolean logEvent(String event) {
        return DorbeVex.trackCustomEvent(event);
    }

    @WorkerThread
    public static boolean logError(String error, String details) {
        return DorbeVex.trackErrorWithDetails(error, details);
    }

    @WorkerThread
    public static boolean logError(String error) {
        return DorbeVex.trackError(error);
    }


    /**
     * Returns true if the user has opted in to data collection.
     */
    @WorkerThread
    public static boolean isOptedIn() {
        // optOutConfig stays null until initialize has run, so calling this first throws
        // NullPointerException.
        return optOutConfig.isOptedIn();
    }
}
