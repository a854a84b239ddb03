package com.dorbevex.android.internal.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.button.CampaignButton;
import com.dorbevex.android.internal.database.CampaignStore;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.filter.InboxManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.dorbevex.android.internal.network.ImageDownloadTask;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.PushData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds, posts and handles taps on push and local notifications. A tap comes back as a broadcast
 * whose extras are written by createContentPendingIntent or createButtonPendingIntent and read by
 * handleNotificationTap, so the key strings must stay in sync.
 */
public class PushNotifier {
    private static final String logTag = DorbeVex.class.getName();

    private static NotificationChannel defaultChannel;

    // Create the default notification channel
    static {

        // Runs once when the class is first used, so SdkHub must already hold a context.
        // Creating a channel whose id already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager mNotificationManager = (NotificationManager) SdkHub.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            final String channelName = SdkHub.getContext().getApplicationInfo().loadLabel(SdkHub.getContext().getPackageManager()).toString();


            // After a channel is first created, the system keeps its importance, lights, vibration
            // and sound. Changing these values here does not affect installs that already have the
            // channel. The id must match the one set in buildNotification.
            defaultChannel = new NotificationChannel("default_notification_fa", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableLights(true);
            defaultChannel.setLightColor(Color.BLUE);
            defaultChannel.enableVibration(true);
            defaultChannel.setShowBadge(true);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            defaultChannel.setSound(soundUri, audioAttributes);

            mNotificationManager.createNotificationChannel(defaultChannel);
        }
    }


    /**
     * Get the actual color resource for a resource id
     * @param context Application context
     * @param resourceId The identifier color
     * @return the real color
     */
    private static int getColor(Context context, int resourceId) {

        // The theme-aware overload only exists from M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceId, context.getTheme());
        }

        return context.getResources().getColor(resourceId);
    }

    /**
     * Create a pending intent for a button
     * @param context Application context
     * @param buttonLabel The real button label
     * @param customParams The custom params
     * @param identifier The push identifier
     * @param messageHashcode The request code of the pending intent
     * @param originWebNotificationId The notification id
     * @param isLocal test if the push is locally or remotely
     * @return Pending intent with right data
     */
    private static PendingIntent createButtonPendingIntent(Context context, String buttonLabel, Map<String, String> customParams, String identifier, int messageHashcode, int originWebNotificationId, boolean isLocal){
        // Button intents carry neither a deep link URL nor a local id, so a button tap passes a
        // null local id to InboxManager.
        Intent buttonIntent = FaSdkReceiver.createActionIntent(context, "com.dorbevex.android.notification.button");
        if(customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                buttonIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        buttonIntent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", identifier);
        buttonIntent.putExtra("com.dorbevex.internal.button_label", buttonLabel);
        buttonIntent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", originWebNotificationId);
        buttonIntent.putExtra("com.dorbevex.internal.IS_LOCAL_NOTIFICATION", isLocal);

        // The request code, not the extras, distinguishes PendingIntents built from equal intents.
        // Buttons count on from their notification's message id, so no two notifications share
        // one.
        return PendingIntent.getBroadcast(context, messageHashcode, buttonIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Create pending intent for notification tap action
     * @param context Application context
     * @param deepLinkUrl The URL to launch
     * @param customParams The custom params
     * @param identifier The push identifier
     * @param messageHashcode The notification hashcode
     * @param originWebNotificationId The web notification id
     * @param isLocalNotification Test if the push is local or remote
     * @param localNotificationId The corresponding local notification id
     * @return PendingIntent with data
     */
    private static PendingIntent createContentPendingIntent(Context context, String deepLinkUrl, Map<String, String> customParams, String identifier, int messageHashcode, int originWebNotificationId, boolean isLocalNotification, String localNotificationId){
        // Creates an intent for the notification content action
        Intent contentIntent = FaSdkReceiver.createActionIntent(context, "com.dorbevex.android.notification.content");
        // A null map adds nothing. The internal extras are written afterwards, so a custom param
        // with the same key is overwritten.
        if(customParams != null) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                contentIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        contentIntent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", identifier);
        contentIntent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL", deepLinkUrl);
        contentIntent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", originWebNotificationId);
        contentIntent.putExtra("com.dorbevex.internal.IS_LOCAL_NOTIFICATION", isLocalNotification);
        contentIntent.putExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID", localNotificationId);

        return PendingIntent.getBroadcast(context, messageHashcode, contentIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Build a notification from a pushdata
     * @param context Application context
     * @param data Push data to extract information from
     * @param isLocalNotification Test if the push is local or remote
     * @param localNotificationId The inbox message id
     * @return The notification builder
     */
    private static NotificationCompat.Builder buildNotification(Context context, PushData data, boolean isLocalNotification, String localNotificationId){
        // Sets the notification  attributes
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setAutoCancel(true)
				.setContentText(data.getMessage());

        // getIdentifier returns 0 when the app ships no such drawable.
        int smallIcon = SdkHub.getContext().getResources().getIdentifier("ic_fa_notification", "drawable", SdkHub.getContext().getPackageName());

        // From Lollipop the app icon is still used as a last resort, with a warning. Before
        // Lollipop a missing app icon leaves no small icon set at all.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (smallIcon == 0) {
                Logger.warning(logTag, "Since Lollipop android version, the icon of the application cannot be used. Please add \"ic_fa_notification.png\" image on \"drawable\" folder according to the google requirements.");
                smallIcon = context.getApplicationInfo().icon;
            }

            // Set notification icon
            notificationBuilder.setSmallIcon(smallIcon);
        }
        else {

            if (smallIcon == 0) {
                smallIcon = context.getApplicationInfo().icon;
            }

            if (smallIcon == 0) {
                Logger.warning(logTag, "No icon image available. Please insert on \"build.gradle\" under \"application\" tag with property \"android:icon=\".");
            }
            else {
                // Set notification icon
                notificationBuilder.setSmallIcon(smallIcon);
            }
        }

        // Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must equal the id of the channel created in the static block.
            notificationBuilder.setChannelId("default_notification_fa");
        }


        // Set the notification title
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before N an absent title falls back to the app name. From N, no title is set when
            // the push has none.
            notificationBuilder.setContentTitle(data.hasTitle() ? data.getTitle() : DeviceInfo.getAppName(context));
        }
        else {
            if(data.hasTitle()) {
                notificationBuilder.setContentTitle(data.getTitle());
            }
        }

        
        //defined a unique ID
        int messageId = data.hashCode();

        // Defined the notification color
        int colorResId = context.getResources().getIdentifier("ic_fa_notification_color", "color", context.getApplicationContext().getPackageName());
        // The color is optional; with no resource the default is kept.
        if(colorResId != 0){
            // Set color
            notificationBuilder.setColor(getColor(context, colorResId));
        }


        // Only below O. From O, badges follow the channel's setShowBadge setting.
        if(data.hasBadge() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Update the application icon badge number on the home screen
            notificationBuilder.setNumber(SdkHub.getBadgeManager().addBadges(data.getBadge()).getCount());
        }

        //noinspection ResourceType
        notificationBuilder.setContentIntent(PushNotifier.createContentPendingIntent(context, data.getDeepLinkUrl(), data.getCustomParams(), data.getIdentifier(), messageId, messageId, isLocalNotification, localNotificationId));

        // Only the literal "default" selects a sound. From O the channel's sound applies, so
        // nothing is set here.
        if (data.getSound() != null && "default".equals(data.getSound())) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setSound(sound);
            }
        }

        // Add the notification buttons
        if(data.getButtons() != null){
            // Request codes follow the message hash, so each notification's buttons keep their own.
            int requestCode = messageId + 1;
            for(CampaignButton button : data.getButtons()){
                HashMap<String, String> customData = new HashMap<>();
                // If serialization fails, the button is still added without its JSON. Its tap then
                // has no button to perform and takes the deep link or data path instead.
                try{
                    customData.put("com.dorbevex.internal.EXTRA_BUTTON_JSON", button.toJson());
                }
                catch (JSONException e){
                    Logger.error(logTag, "Unable to serialize button "+button.getIdentifier());
                }
                notificationBuilder.addAction(0, button.getText(), PushNotifier.createButtonPendingIntent(context, button.getText(), customData, data.getIdentifier(), requestCode, messageId, isLocalNotification));
                requestCode++;
            }
        }

        return notificationBuilder;
    }

    /**
     * Handle notification tap
     * Send a DL campaign event and launch the campaign
     * @param context Application context
     * @param intent The intent that launch the action
     */
    public static void handleNotificationTap(Context context, Intent intent){

        // The session is flushed and campaigns are requested before the tap is processed.
        SdkHub.getLogManager().endSession();
        RequestService.requestLoadCampaigns(false);

        Bundle extras = intent.getExtras();

        HashMap<String, String> customParams = new HashMap<>();

        String deepLinkUrl = intent.getStringExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL");
        String campaignId = null;
        // Stays -1 when the extra is absent.
        int messageId = -1;

        CampaignButton campaignButton = null;
        boolean isLocalNotification = false;

        // Every extra that is not one of the four keys matched below goes into customParams. This
        // includes the deep link URL, the local id and the button label. A non-String value is
        // stored as null.
        if(extras != null) {
            for (String key : extras.keySet()) {
                if("com.dorbevex.internal.EXTRA_NOTIFICATION_ID".equals(key)){
                    messageId = intent.getIntExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID", -1);
                }
                else if("com.dorbevex.internal.CAMPAIGN_ID".equals(key)) {
                    campaignId = extras.getString("com.dorbevex.internal.CAMPAIGN_ID");
                    Logger.debug(logTag, "Campaign to launch : " + campaignId);
                }
                else if("com.dorbevex.internal.IS_LOCAL_NOTIFICATION".equals(key)){
                    isLocalNotification = extras.getBoolean("com.dorbevex.internal.IS_LOCAL_NOTIFICATION");
                }
                else if("com.dorbevex.internal.EXTRA_BUTTON_JSON".equals(key)){
                    // Deserialize button form json
                    try {
                        JSONObject buttonJson = new JSONObject(extras.getString("com.dorbevex.internal.EXTRA_BUTTON_JSON"));
                        campaignButton = CampaignButton.fromJson(buttonJson);
                    }
                    catch (JSONException e){
                        Logger.error(logTag, "Unable to parse button");
                    }
                }
                else {
                    customParams.put(key, extras.getString(key));
                }
            }
        }

        // Send Log event
        SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameReceivedRemoteNotification", campaignId);

        // A blank URL is dropped so listeners never see it. A non-blank URL stays in customParams.
        if(deepLinkUrl == null || deepLinkUrl.trim().length() == 0){
            // Remove the ignored url
            customParams.remove("com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL");
        }

        // Close the drawer bar notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            // Tag and id match those used when posting: the push identifier and data.hashCode().
            // With the default -1, nothing posted here is matched.
            notificationManager.cancel(campaignId, messageId);
        }

        // The local id is null for button taps.
        InboxManager.markRead(new String[] {intent.getStringExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_LOCAL_ID")});

        // Button taps skip the listener, the second log event and the campaign display.
        if(campaignButton != null){
            campaignButton.perform(context);
        }
        else {
            // Send DL log event
            SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", campaignId);

            if(deepLinkUrl != null && deepLinkUrl.trim().length() != 0){
                // Run custom event
                try {
                    // If the app's listener throws, DefaultActionHandler is set as listener and
                    // the call is repeated once. A second failure is not caught.
                    SdkHub.getDeeplinkHandler().onCustomEvent(context, deepLinkUrl, customParams);
                }
                catch(Exception e){
                    // set default listener
                    DorbeVex.setListener(new DefaultActionHandler());
                    SdkHub.getDeeplinkHandler().onCustomEvent(context, deepLinkUrl, customParams);
                }
            }
            else {
                // Run custom event
                try {
                    SdkHub.getDeeplinkHandler().onNotificationData(context, customParams);
                }
                catch(Exception e){
                    // set default listener
                    DorbeVex.setListener(new DefaultActionHandler());
                    SdkHub.getDeeplinkHandler().onNotificationData(context, customParams);
                }
            }


            // Campaigns are only displayed for remote notifications.
            if(!isLocalNotification) {
                Logger.debug(logTag, "PushManager ProcessNotificationContentActon ---");

                // Launch the campaign
                CampaignService.displayCampaign(campaignId);
            }
        }
    }

    /**
     * Let the listener customize the notification and show it
     * @param context Application context
     * @param data The campaign content
     * @param notificationBuilder The notification builder previously configured
     */
    private static void customizeAndNotify(Context context, PushData data, NotificationCompat.Builder notificationBuilder){
        // Sets the ID of the notification
        int originWebNotificationId = data.hashCode();
        // Gets an instance of the NotificationManager service
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);

        // Set on build method
        SdkHub.getDeeplinkHandler().onNotificationBuild(context, notificationBuilder, data.toInboxMessage());

        // Builds the notification and issues it.
        mNotifyMgr.notify(data.getIdentifier(), originWebNotificationId, notificationBuilder.build());
    }

    /**
     * Forward push to the listener
     * @param context Application context
     * @param data The push to forward
     */
    private static void forwardPushData(Context context, PushData data){
        // DefaultActionHandler is skipped because its onNotificationData would launch the app for
        // a silent push. Listener exceptions are swallowed.
        if(!(SdkHub.getDeeplinkHandler() instanceof DefaultActionHandler)) {
            // Forward the push
            try {
                SdkHub.getDeeplinkHandler().onNotificationData(context, data.getCustomParams());
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Download and attach image on the notification
     * @param context The application context
     * @param data The push data
     * @param builder The current builder (without big image)
     * @param contentHelper The content helper (used to set big pictures attributes)
     */
    private static void attachBigImage(Context context, PushData data, NotificationCompat.Builder builder, NotificationContentHelper contentHelper){
        // Add the image
        Bitmap bitmap = null;
        try {
            // 2097152 is 2 × 1024 × 1024.
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(data.getAttachment(), 2097152);
            bitmap = imageDownloadTask.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            bitmap = null;
        } catch (ExecutionException e) {
            e.printStackTrace();
            bitmap = null;
        }

        if(bitmap != null) {
            contentHelper.setBigPicture(builder, bitmap);
        }
        else{
            contentHelper.setBigText(builder, data.getMessage());
        }

        PushNotifier.customizeAndNotify(context, data, builder);
    }

    /**
     * Process a push message
     * @param context Application context
     * @param data Push data loaded from string or bundle
     * @param isLocalNotification Test if we need to cancel previous push or save another
     */
    private static void processPushMessage(Context context, PushData data, boolean isLocalNotification){
        // Campaigns are requested before the readiness check, so this happens even when the push
        // is then dropped.
        if(NetworkUtils.isNetworkAvailable(context)){
            RequestService.requestLoadCampaigns(true);
        }
        else {
            RequestService.requestLoadCampaigns(false);
        }

        // While the SDK is not ready the push is dropped: nothing is shown or forwarded, and no
        // inbox message is saved.
        if(!DeviceInfo.isFcmEnabled()){
            return;
        }

        try{
            // Current time in milliseconds. The same string goes into the content intent and the
            // saved inbox message, and a tap passes it back to InboxManager. Two pushes in the
            // same millisecond share it.
            String localNotificationId = String.valueOf(TimeUtils.currentTimeMillis());
            if(data.isSilent()){
                PushNotifier.forwardPushData(context, data);
            }
            else {
                PushNotifier.displayNotification(context, data, isLocalNotification, localNotificationId);

                // Save the inbox message
                InboxMessage inboxMessage = data.toInboxMessage();
                // Saved only after a successful display. Any exception, including one from the
                // listener's onNotificationBuild, skips the save and is only logged at debug
                // level.
                if(inboxMessage != null) {
                    inboxMessage.setNotification(true);
                    inboxMessage.setId(localNotificationId);
                    InboxManager.saveMessage(inboxMessage);
                }

            }
        }
        catch (Exception e){
            Logger.debug(logTag, "Failed to get push data", e);
        }

    }

    /**
     * Handle an incoming push message.
     * @param context The application context
     * @param feedMessage Remote push notification string representation in json
     * @param isLocalNotification True if the notification is local
     */
    public static void receivePushMessage(Context context, String feedMessage, boolean isLocalNotification){
        PushData data = PushData.parse(feedMessage);
        PushNotifier.processPushMessage(context, data, isLocalNotification);
    }

    public static void logIntentExtras(Context context, Intent intent) {
        intent.getExtras();
        intent.getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
        intent.getStringExtra("com.dorbevex.internal.button_label");
        intent.getStringExtra("com.dorbevex.internal.EXTRA_NOTIFICATION_ID");
    }

    /**
     * Display a notification from a payload
     * @param context The application context
     * @param data The push data
     * @param isLocalNotification Test if the notification is local or remote
     * @param localNotificationId The inbox message id
     */
    private static void displayNotification(Context context, PushData data, boolean isLocalNotification, String localNotificationId){
        NotificationCompat.Builder notification = PushNotifier.buildNotification(context, data, isLocalNotification, localNotificationId);
        NotificationContentHelper notificationHelper = new NotificationContentHelper(data);

        // Exactly one of these two branches runs. With an image, the notification is posted only
        // after the download finishes.
        if(notificationHelper.hasNoImageUrl()) {
            notificationHelper.setBigText(notification, data.getMessage());
            PushNotifier.customizeAndNotify(context, data, notification);
        }

        if(notificationHelper.hasImageUrl()) {
            attachBigImage(context, data, notification, notificationHelper);
        }
    }

    /**
     * Process a local notification message that has already been saved from the CampaignStore.
     *
     * @param intent Intent containing the payload
     */
    public static void handleStoredCampaign(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent without extras is ignored.
        if(bundle == null){
            return;
        }

        String json = bundle.getString("message");

        PushData data = PushData.parse(json);

        CampaignStore campaignStore = SdkHub.getCampaignStore();
        Campaign campaign = campaignStore.getCampaignByIdentifier(data.getIdentifier());
        // An unknown identifier leaves the store untouched.
        if (campaign != null) {
            // A canceled campaign is not shown, but its state is still reset below.
            if (!campaign.isCanceled()) {
                PushNotifier.processPushMessage(context, data, true);
            }

            // Update the local notification status for new one
            // Make it ready for next call
            if(campaign.isTimeBased()) {
                // Time-based campaigns are re-armed by clearing the triggered flag. Others have
                // their view reset.
                campaign.setTriggered(false);
                campaignStore.updateCampaignState(campaign);
            }
            else {
                campaignStore.markCampaignViewed(campaign);
            }
        }
    }
}
