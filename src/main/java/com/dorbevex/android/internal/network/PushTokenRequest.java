package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to send the device Token for the application instance to server
 *
 */
class PushTokenRequest extends BaseRequest {

    private static final String TAG = "l";

    PushTokenRequest(String registrationId) {
        super(HttpMethod.POST, UrlManager.getInstance().getNotificationUrl(),
                new RequestBody(buildPushTokenBody(registrationId)));
    }

    /**
     * The body carries FAID, deviceId and bundleId, with the token as deviceToken. The three
     * accept flags all take the single DeviceInfo.debug() value. A JSONException is logged and the
     * partial object is returned.
     */
    private static JSONObject buildPushTokenBody(String registrationId) {
        JSONObject json = new JSONObject();
        try {
            json.put("FAID", DeviceInfo.device());
            json.put("deviceId", DeviceInfo.sessionTimeout());
            json.put("bundleId", DeviceInfo.packageName());
            json.put("deviceToken", registrationId);
            boolean debug = DeviceInfo.debug();
            json.put("acceptBadge", debug);
            json.put("acceptSound", debug);
            json.put("acceptAlert", debug);
            json.put("sdkPlatform", DeviceInfo.sdkPlatform());
        } catch (JSONException e) {
            Logger.error(TAG, " cannot format configuration JSon");
        }
        return json;
    }
}
