// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: no Firebase backend on
// this machine. A message is made from the extras of the intent FirebaseMessagingService is
// started with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                map.put(key, (String) value);
            }
        }
        this.data = Collections.unmodifiableMap(map);
    }

    /** The string extras of the message. */
    public Map<String, String> getData() {
        return data;
    }
}
