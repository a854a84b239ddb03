package com.dorbevex.android.internal.notification;

import static com.dorbevex.android.internal.notification.PushTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.dorbevex.android.internal.DeviceInfo;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.valvilia.mynssf.AppHost;

import java.time.Duration;
import java.util.Set;

/** The push token: registered at SDK start and on each new token, held back within the hour. */
@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTokenTest {

    @Test
    public void tokenIsRegisteredAtStartAndOnEachNewToken() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AppHost.launch();
        awaitPoolThreads(before);
        // The executor that asked for the token ends once answered: none of its threads stays.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(10000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
        AppHost.useBackend();
        AppHost.runPendingWork();
        String installToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(installToken, held().getString("deviceToken"));
        String sent = held().getString("updated");

        // The same token again within the hour is not sent; after the hour it is.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        deliver(newToken(installToken));
        AppHost.runPendingWork();
        assertEquals(sent, held().getString("updated"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        deliver(newToken(installToken));
        AppHost.runPendingWork();
        assertNotEquals(sent, held().getString("updated"));

        deliver(newToken("token-2"));
        AppHost.runPendingWork();
        assertEquals("token-2", held().getString("deviceToken"));
    }

    private static Intent newToken(String token) {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    /** The push token record the back end's stand-in holds for this device. */
    private static JSONObject held() throws Exception {
        return new JSONObject(AppHost.backendState()).getJSONObject("apps").getJSONObject("mynssf-app-key")
                .getJSONObject("push_tokens").getJSONObject(DeviceInfo.getDeviceId());
    }

    /**
     * Waits (bounded) until the executor threads ("pool-") started since {@code before} are idle:
     * PushTokenManager asks for the token on one at SDK start.
     */
    private static void awaitPoolThreads(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (int i = 0; i < 1000 && !before.contains(thread) && thread.getName().startsWith("pool-") && !idle(thread); i++) {
                thread.join(10);
            }
        }
    }

    private static boolean idle(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if ("getTask".equals(frame.getMethodName())) {
                return true;
            }
        }
        return !thread.isAlive();
    }
}
