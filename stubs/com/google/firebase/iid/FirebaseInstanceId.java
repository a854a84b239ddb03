// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: no Play services or Firebase
// backend on this machine. The token is made once for this install (random) and kept in the
// app's SharedPreferences. Like the real one, getInstance() takes no Context: the application is
// found through ActivityThread.currentApplication() (reflection); without one it throws
// IllegalStateException, as the real one does when Firebase is not initialised.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            application = null;
        }
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process: no application");
        }
        return new FirebaseInstanceId(application);
    }

    /** An already completed task with this install's token. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = token();
        return Tasks.forResult((InstanceIdResult) () -> token);
    }

    private String token() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
