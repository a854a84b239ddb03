/*
 * Passes Firebase Cloud Messaging callbacks to AnalyticsSdk, sending incoming messages to its push
 * handler and each new registration token to sendPushToken.
 */
package org.valvilia.mynssf;

import android.util.Log;

import com.talmetec.AnalyticsSdk;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NSSFFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every incoming message is passed on to AnalyticsSdk.handlePushMessage unchanged.
        AnalyticsSdk.handlePushMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Only logs that a token arrived; the token itself is not written to the log.
        Log.d("TAG", "Token received");
        AnalyticsSdk.sendPushToken(token);
    }
}
