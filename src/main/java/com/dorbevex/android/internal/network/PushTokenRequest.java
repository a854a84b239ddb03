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
     * accept flags all take the single DeviceInfo.isPushAuthorized() value. A JSONException is logged and the
     * partial object is returned.
     */
    private static JSONObject buildPushTokenBody(String registrationId) {
        JSONObject json = new JSONObject();
        try {
            json.put("FAID", DeviceInfo.getFaid());
            json.put("deviceId", DeviceInfo.getDeviceId());
            json.put("bundleId", DeviceInfo.getPackageName());
            json.put("deviceToken", registrationId);
            boolean pushAuthorized = DeviceInfo.isPushAuthorized();
            json.put("acceptBadge", pushAuthorized);
            json.put("acceptSound", pushAuthorized);
            json.put("acceptAlert", pushAuthorized);
            json.put("sdkPlatform", DeviceInfo.getOsName());
        } catch (JSONException e) {
            Logger.error(TAG, " cannot format configuration JSon");
        }
        return json;
    }
}
