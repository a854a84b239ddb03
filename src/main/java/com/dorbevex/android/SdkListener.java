/*
 * Callbacks an app implements to receive SDK events: a notification builder with its message, a
 * deep-link url with custom parameters, notification custom data, and named campaign events with
 * parameters.
 */
package com.dorbevex.android;

import android.content.Context;

import com.talmetec.AnalyticsSdk;

import java.util.Map;

public interface SdkListener {

    void onNotificationBuild(Context context, androidx.core.app.NotificationCompat.Builder notification, AnalyticsSdk.Message message);

    void onCustomEvent(Context context, String deepLinkUrl, Map<String, String> customParams);

    void onNotificationData(Context context, Map<String, String> customParams);

    void onCampaignEvent(Context context, String eventName, Map<String, String> parameters);
}
