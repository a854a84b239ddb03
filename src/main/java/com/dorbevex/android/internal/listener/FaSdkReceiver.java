/*
 * Receives system broadcasts and the SDK's own action intents and routes them into the SDK.
 * onReceive first initializes the SDK with the application context and stops if that fails, then
 * branches on the action: boot and reboot refresh geofences and schedule pending requests, the
 * session action ends the session, the send action schedules requests, connectivity changes log
 * and then schedule or cancel work, geofence transitions become log entries, and notification
 * actions go to PushNotifier. The static helpers build explicit intents aimed at this receiver,
 * including the pending intent whose geofencing action is handled here.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.notification.PushNotifier;
import com.dorbevex.android.internal.service.NetworkStateService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.PlayServicesUtils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call refer to the same PendingIntent,
     * updated in place rather than created anew.
     */
    public static PendingIntent createGeofencePendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, createActionIntent(context, "com.dorbevex.android.geofencing"), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The intent names this receiver class, so it is delivered only here and its action picks the
     * branch in onReceive.
     */
    public static Intent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Handles the geofence event received by the Receiver.
     *
     * @param intent The intent we want to parse.
     */
    private void handleGeofenceEvent(Intent intent) {
        // The event is dropped without logging when the Play services API level check fails, when
        // no event can be read from the intent, or when the event reports an error.
        if (!PlayServicesUtils.isApiLevelSupported()) {
            return;
        }
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        }

        if (geofencingEvent.hasError()) {
            return;
        }

        int transitionType = geofencingEvent.getGeofenceTransition();
        // Any transition other than enter and exit, such as dwell, logs nothing. Each triggering
        // geofence logs its own entry, with the request id as the detail.
        if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            for (Geofence triggeringGeofence : triggeringGeofences) {
                String logName = "FALogNameUserEnteredArea";
                if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    logName = "FALogNameUserExitedArea";
                }
                String areaID = triggeringGeofence.getRequestId();
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, logName, areaID);
            }
        }
    }

    /**
     * Logs the new connection type as an automatic event when logging is enabled, then on Android
     * N and later unregisters the SDK's runtime receiver if NetworkStateService recorded it as
     * registered. Pending work is then scheduled when a connection type other than "none" is
     * present, and cancelled when the type is null or "none".
     */
    private void handleConnectivityChange(Context context) {
        String connectionType = NetworkUtils.getConnectionType(context);
        Logger.log("FaSdkReceiver", "Connectivity changed");
        if (DeviceInfo.isLoggingEnabled()) {
            SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameConnectionStatus", connectionType);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && NetworkStateService.isReceiverRegistered()) {
            try {
                context.unregisterReceiver(SdkHub.getReceiver());
                NetworkStateService.setReceiverRegistered(false);
            }
            catch (Exception e) {
                Logger.log("FaSdkReceiver", "No need to unregister receiver because the NetworkStateService wasn't activated.");
            }
        }
        if (connectionType != null && !connectionType.equalsIgnoreCase("none")) {
            RequestService.requestExecutePendingActions();
        } else {
            RequestService.cancelExecutePendingActions(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // init runs on every broadcast with the application context; the isInitialized check below
        // stops handling when it did not succeed.
        DorbeVex.init(context.getApplicationContext());
        String action = intent.getAction();

        if (!DorbeVex.isInitialized()) {
            Logger.logWarning(DorbeVex.class.getSimpleName(), "Dorbevex init() fails");
            return;
        }

        // Boot, reboot and send fall through to the second chain, which matches none of them, so
        // only their work here runs; the session action returns at once.
        if ("android.intent.action.REBOOT".equalsIgnoreCase(action) || "android.intent.action.BOOT_COMPLETED".equals(action)) {
            SdkHub.getGeofenceStorage().refreshGeofences(context.getApplicationContext());
            RequestService.requestExecutePendingActions();
        } else if ("com.dorbevex.android.session".equalsIgnoreCase(action)) {
            SdkHub.getLogManager().endSession();
            return;
        } else if ("com.dorbevex.android.send".equalsIgnoreCase(action)) {
            RequestService.requestExecutePendingActions();
        }
        // The two notification actions share handleNotificationTap, while the locale action
        // handles a stored campaign instead.
        if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action)) {
            handleConnectivityChange(context);
            return;
        } else if ("com.dorbevex.android.geofencing".equalsIgnoreCase(action)) {
            handleGeofenceEvent(intent);
            return;
        } else if ("com.dorbevex.android.notification.content".equalsIgnoreCase(action)) {
            PushNotifier.handleNotificationTap(context, intent);
            return;
        } else if ("com.dorbevex.android.notification.button".equalsIgnoreCase(action)) {
            PushNotifier.handleNotificationTap(context, intent);
            return;
        } else if ("com.dorbevex.android.notification.locale".equalsIgnoreCase(action)) {
            PushNotifier.handleStoredCampaign(context, intent);
        }

    }

}
