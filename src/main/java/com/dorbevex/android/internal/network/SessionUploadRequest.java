/*
 * POSTs sessions to the logs URL with device and SDK fields. Each session becomes an object with
 * its id and an array of its active logs. The request date is formatted when the body is built.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.Logger;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to upload sessions and their logs
 *
 */
class SessionUploadRequest extends BaseRequest {

    private static final String TAG = "i";

    SessionUploadRequest(List<Session> sessions) {
        super(HttpMethod.POST, UrlManager.getInstance().getLogsUrl(),
                new RequestBody(buildUploadBody(sessions)));
    }

    /**
     * Keeps the list order; each session is converted on its own by sessionToJson.
     */
    static JSONArray sessionsToJsonArray(List<Session> sessions) {
        JSONArray toSendSessionsJson = new JSONArray();
        for (Session session : sessions) {
            toSendSessionsJson.put(sessionToJson(session));
        }
        return toSendSessionsJson;
    }

    private static JSONObject logToJson(final LogEntry log) {
        return log.toJson();
    }

    /**
     * On a JSONException the error is logged and the object may lack its logs array.
     */
    static JSONObject sessionToJson(Session session) {
        JSONObject sessionJson = new JSONObject();
        try {
            sessionJson.put("sessionId", session.getSessionId());
            sessionJson.put("logs", logsToJsonArray(session.getActiveLogs()));
        } catch (JSONException e) {
            Logger.log(TAG, "Cannot of JSON of FASession", e);
        }
        return sessionJson;
    }

    /**
     * The session array is built before the try, so a failure in the device fields can leave it
     * unattached to the body.
     */
    private static JSONObject buildUploadBody(List<Session> sessions) {
        JSONObject bodyJson = new JSONObject();

        JSONArray toSendSessionsJson = sessionsToJsonArray(sessions);

        try {
            bodyJson.put("FAID", DeviceInfo.getFaid());
            bodyJson.put("deviceId", DeviceInfo.getDeviceId());
            bodyJson.put("sdkPlatform", DeviceInfo.getOsName());
            bodyJson.put("sdkVersion", DeviceInfo.getSdkVersion());
            bodyJson.put("requestDate", DateFormatter.format(new Date()));
            bodyJson.put("packageName", DeviceInfo.getPackageName());
            bodyJson.put("sessions", toSendSessionsJson);
        } catch (JSONException e) {
            Logger.log(TAG, "Cannot write JSON for Subdomain request", e);
        }
        return bodyJson;
    }

    /**
     * Each entry is serialised by its own toJson, in list order.
     */
    private static JSONArray logsToJsonArray(final List<LogEntry> logs) {
        JSONArray logsJson = new JSONArray();
        for (final LogEntry log : logs) {
            logsJson.put(logToJson(log));
        }
        return logsJson;
    }
}
