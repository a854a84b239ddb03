/*
 * Builds the POST that registers a test device, with a JSON content type. Its body has the form
 * {"user_test_device":{"token":..., "dvId":...}}.
 */
package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;

import org.json.JSONObject;

class TestDeviceRegistrations {
    static class TestDeviceRequest extends BaseRequest {

        private static final String TAG = "f$a";

        TestDeviceRequest(String token) {
            super(HttpMethod.POST, UrlManager.getInstance().getTestDeviceRegisterUrl(),
                    new RequestHeaders().withContentType("application/json"),
                    new RequestBody(buildTestDeviceBody(token)));
        }

        /**
         * Any exception is logged and the object is returned, which may be empty.
         */
        private static JSONObject buildTestDeviceBody(String token) {
            JSONObject json = new JSONObject();
            try {
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("dvId", DeviceInfo.getDeviceId());
                json.put("user_test_device", data);
            } catch (Exception e) {
                Log.e(TAG, "Problem in creating JSON content for registering device", e);
            }
            return json;
        }
    }
}
