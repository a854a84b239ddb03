/*
 * Launches MainActivity through AppHost and checks four things: the manifest's application class
 * started both SDK layers, the SDK holds the expected identifiers, the WebView exists, and a user
 * id set through UserProfileBridge reaches AnalyticsSdk.
 */
package org.valvilia.mynssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.bridge.UserProfileBridge;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.talmetec.AnalyticsSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(AppHost.Runner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Test
    public void appStartsFromItsManifestWithTheSdk() {
        MainActivity activity = AppHost.launch().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(DorbeVex.isInitialized());
        assertTrue(SdkHub.isInitialized());
        assertEquals("mynssf-app-key", DeviceInfo.getFaid());
        assertTrue(activity.findViewById(R.id.webview) != null);
        assertEquals("9774d56d682e549c", AnalyticsSdk.getDeviceId());

        // The bridge is made here, outside the activity, and AnalyticsSdk.getUserId still returns
        // the id it was given.
        new UserProfileBridge().setUserId("member-42");
        assertEquals("member-42", AnalyticsSdk.getUserId());
    }
}
