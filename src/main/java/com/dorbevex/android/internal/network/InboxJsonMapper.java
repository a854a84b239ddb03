/*
 * Converts inbox entries between JSON and objects in both directions. toJson and toJsonArray turn
 * each Message into a flat JSONObject under fixed key names, and parseInboxItem reads the same
 * keys back into an InboxMessage. parseParams turns the nested "inbox_params" object into a string
 * map. hasValue and getDate are standalone helpers for checking a key and reading an epoch-seconds
 * timestamp. No state is shared between calls.
 */
package com.dorbevex.android.internal.network;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.talmetec.AnalyticsSdk.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util convert json data to InboxMessage
 *
 */

public class InboxJsonMapper {

    private static final String TAG = DorbeVex.class.getName();

    /**
     * Convert json to InboxMessage info for listing and details in inbox
     *
     * @param jsonObject inbox item json
     * @return InboxMessage, or null if the json could not be read
     */
    public static InboxMessage parseInboxItem(JSONObject jsonObject) {
        // The key names here must match those written by toJson, which stores the same keys from a
        // Message.
        InboxMessage item;
        try {

            item = new InboxMessage();

            item.setId(jsonObject.optString("inbox_id"));
            item.setCampaignId(jsonObject.optString("inbox_campaignId"));
            item.setType(jsonObject.optString("inbox_type"));
            item.setTitle(jsonObject.optString("inbox_title"));
            item.setBody(jsonObject.optString("inbox_body"));
            item.setNotification(jsonObject.optBoolean("is_push"));
            item.setInApp(jsonObject.optBoolean("is_inapp"));
            // The raw data is stored as JSON text, so it is parsed again here. Text that is not a
            // JSON object throws, and the whole item is then returned as null rather than with an
            // empty payload.
            item.setPayload(new JSONObject(jsonObject.optString("inbox_rawdata")));
            item.setDeepLinkUrl(jsonObject.optString("inbox_deepLinkUrl"));
            item.setUrl(jsonObject.optString("inbox_url"));
            item.setLayout(jsonObject.optString("inbox_layout"));
            // A missing or non-object "inbox_params" gives null to parseParams, which then returns
            // an empty map instead of failing the item.
            item.setProperties(parseParams(jsonObject.optJSONObject("inbox_params")));


        } catch (Exception e) {
            return null;
        }

        return item;
    }

    public static JSONArray toJsonArray(Iterable<Message> messages) {
        if (messages == null) {
            // A null collection is rejected up front. A message that toJson cannot convert is
            // added to the array as null.
            throw new NullPointerException();
        }
        JSONArray array = new JSONArray();
        for (Message message : messages) {
            array.put(toJson(message));
        }

        return array;
    }

    /**
     * Any exception while building the object makes this return null rather than a partial object.
     */
    public static JSONObject toJson(Message message) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("inbox_id", message.getId());
            jsonObject.put("inbox_campaignId", message.getCampaignId());
            jsonObject.put("inbox_type", message.getType());
            jsonObject.put("inbox_title", message.getTitle());
            jsonObject.put("inbox_body", message.getBody());
            jsonObject.put("is_inapp", message.isInApp());
            jsonObject.put("is_push", message.isPush());
            jsonObject.put("inbox_rawdata", message.getRawData().toString());
            jsonObject.put("inbox_deepLinkUrl", message.getDeepLinkUrl());
            jsonObject.put("inbox_url", message.getUrl());
            jsonObject.put("inbox_layout", message.getLayout());
            // The custom properties map is copied into a nested JSON object, which parseParams
            // reads back as strings.
            jsonObject.put("inbox_params", new JSONObject(message.getCustomProperties()));

            return jsonObject;

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * True only when the key exists, is not JSON null, and its string form is non-empty. For
     * example, {"a": 0} gives true because "0" has length 1.
     */
    public static boolean hasValue(JSONObject json, String key) {
        boolean hasValue = false;
        try {
            if (json.has(key) && !json.isNull(key) && json.get(key).toString().length() > 0) {
                hasValue = true;
            }
        } catch (JSONException e) {
            hasValue = false;
        }

        return hasValue;
    }

    /**
     * The stored value is in seconds and Date takes milliseconds, so 1500 becomes 1,500,000 ms. A
     * missing or non-numeric key throws JSONException to the caller.
     */
    public static Date getDate(JSONObject json, String key) throws JSONException {
        long dateValue = json.getLong(key);
        return new Date(dateValue * 1000);
    }


    private static Map<String, String> parseParams(JSONObject jsonObject) {

        Map<String, String> params = new HashMap<>();
        try {
            // An exception part-way through, including null input, keeps the entries added so far
            // and returns that partial map.
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                params.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params;
    }

}
