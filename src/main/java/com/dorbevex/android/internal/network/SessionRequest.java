/*
 * Builds the POST request that reports an app session to the session URL. The body is a JSON
 * object with the device's FAID at the top level and a nested "sessionData" object. That object
 * mixes values from the given Session with values read from DeviceInfo.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request dedicated to session tracking
 */
class SessionRequest extends BaseRequest {

    private static final String TAG = "o";

    /**
     * Create a new session request
     *
     * @param session app session
     */
    SessionRequest(Session session) {
        // The body is built in a static helper because the superclass constructor must be called
        // first, before any instance code can run.
        super(HttpMethod.POST, UrlManager.getInstance().getSessionUrl(),
                new RequestBody(buildSessionJson(session)));
    }

    /**
     * Returns session config json
     *
     * @param session app session
     * @return json
     */
    private static JSONObject buildSessionJson(Session session) {

        JSONObject json = new JSONObject();
        // A JSONException stops filling at the failing put, and whatever was added before it is
        // still sent.
        try {
            json.put("FAID", DeviceInfo.getFaid());
            JSONObject sessionData = new JSONObject();
            sessionData.put("bundleId", DeviceInfo.getPackageName());
            sessionData.put("deviceId", DeviceInfo.getDeviceId());
            sessionData.put("deviceType", DeviceInfo.getDevice());
            sessionData.put("bundleVersion", session.getAppVersion());
            sessionData.put("sessionTimeout",session.getSessionTimeOut());
            sessionData.put("deviceModel", DeviceInfo.getManufacturerModel());
            sessionData.put("buildNumber", session.getBuildNumber());
            sessionData.put("OS", session.getOsVersion());
            sessionData.put("lang", session.getLanguageCode());
            sessionData.put("interfaceIdiom", DeviceInfo.getIdiom());
            String countryCode = session.getCountryCode();
            // A country code stored on the session takes priority, and the device's own code is
            // used only when it is null.
            sessionData.put("countryCode", (countryCode == null) ? DeviceInfo.getCountryCode() : countryCode);
            sessionData.put("timezone", session.getTimeZoneOffset());
            sessionData.put("timezoneName", session.getTimeZoneName());
            sessionData.put("sdkVersion", session.getSdkVersion());
            sessionData.put("sdkPlatform", DeviceInfo.getOsName());
            sessionData.put("MCC", session.getMobileCountryCode());
            sessionData.put("MNC", session.getMobileNetworkCode());
            sessionData.put("jailbroken", DeviceInfo.isRooted());
            // The nested object is attached last, so if an earlier put fails the body carries no
            // "sessionData" at all.
            json.put("sessionData", sessionData);
        } catch (JSONException e) {
            Logger.error(TAG, " cannot format configuration to json");
        }
        return json;

    }

}
