/*
 * Builds the POST for a data-access or data-erasure request. The type selects the endpoint, and
 * the request token goes in the query string. The body carries device and SDK fields, the user
 * identifier and the request date.
 */
package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.GdprRequest;
import com.dorbevex.android.internal.UrlManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PrivacyRequest extends BaseRequest {

    private static final String TAG = "g";

    PrivacyRequest(GdprRequest gdprRequest) {
        super(HttpMethod.POST, buildPrivacyUrl(gdprRequest), new RequestHeaders(),
                new RequestBody(buildPrivacyBody(gdprRequest)));
    }

    /**
     * Only ACCESS_DATA and DELETE_DATA have a URL; any other type, or a malformed URL, leaves the
     * result null.
     */
    private static URL buildPrivacyUrl(GdprRequest gdprRequest) {
        URL privUrl = null;
        try {
            if (gdprRequest.getType().equals(GdprRequest.Type.ACCESS_DATA)) {
                // The token is appended without URL encoding.
                privUrl = new URL(UrlManager.getInstance().getGdprCollectUrl()
                        + "?token=" + gdprRequest.getToken());
            } else if (gdprRequest.getType().equals(GdprRequest.Type.DELETE_DATA)) {
                privUrl = new URL(UrlManager.getInstance().getGdprErasureUrl()
                        + "?token=" + gdprRequest.getToken());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return privUrl;
    }

    /**
     * A JSONException is logged and the object is returned with the fields put so far.
     */
    private static JSONObject buildPrivacyBody(GdprRequest gdprRequest) {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("FAID", DeviceInfo.getFaid());
            bodyJson.put("deviceId", DeviceInfo.getDeviceId());
            bodyJson.put("sdkPlatform", DeviceInfo.getOsName());
            bodyJson.put("userId", gdprRequest.getIdentifier());
            bodyJson.put("sdkVersion", DeviceInfo.getSdkVersion());
            bodyJson.put("requestDate", gdprRequest.getDate());
            bodyJson.put("packageName", DeviceInfo.getPackageName());
        } catch (JSONException e) {
            Log.e(TAG, "Problem with creating the body request.", e);
        }
        return bodyJson;
    }
}
