package org.valvilia.mynssf;

import android.util.Log;

import com.talmetec.b;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NSSFFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every incoming message is passed on to b.a unchanged.
        b.a(this, remoteMessage);
    }

    @Override
    public void b(String s) {
        Log.d("TAG", "Token received");
        // The new token is passed on as received.
        b.a(s);
    }
}
