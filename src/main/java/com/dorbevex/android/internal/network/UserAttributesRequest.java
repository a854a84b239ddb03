/*
 * POSTs a batch of customer attribute values as JSON with SDK and device fields. Each attribute
 * becomes one object in customer_attribute_values. Attributes whose conversion fails are left out,
 * and the rest are still sent.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserAttributesRequest extends BaseRequest {

    private static final String TAG = "a";

    UserAttributesRequest(List<Attribute> attributes) {
        super(HttpMethod.POST, UrlManager.getInstance().getAttributeValuesUrl(), new RequestHeaders().withContentType("application/json"),
                new RequestBody(buildAttributesBody(attributes)));
    }

    /**
     * A null value is written as JSONObject.NULL, so attribute_value is always present;
     * action_type appears only when the attribute has an action. JSONException goes to the caller.
     */
    public static JSONObject attributeToJson(Attribute attribute) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("customer_id", attribute.getId());
        json.put("customer_id_type", attribute.getIdType());
        json.put("attribute_key", attribute.getKey());
        json.put("attribute_value", attribute.getValue() == null ? JSONObject.NULL : attribute.getTypedValue());
        if (attribute.hasAction()) {
            json.put("action_type", attribute.getActionValue());
        }
        json.put("attribute_date", DateFormatter.format(attribute.getTimestamp()));
        return json;
    }

    private static JSONObject buildAttributesBody(List<Attribute> attributes) {
        JSONObject json = new JSONObject();
        JSONArray jsonAttributes = attributesToJsonArray(attributes);

        try {
            // The SDK id comes from the core instance, which must exist when the body is built.
            json.put("sor", DorbeVex.getCore().getSdkId());
            json.put("sdk_version", DeviceInfo.getSdkVersion());
            json.put("api_key", DeviceInfo.getFaid());
            json.put("package_name", DeviceInfo.getPackageName());
            json.put("sdk", DeviceInfo.getOsName());
            json.put("sdk_version", DeviceInfo.getSdkVersion());
            json.put("device_id", DeviceInfo.getDeviceId());
            json.put("customer_attribute_values", jsonAttributes);

            // Logs the complete body, including the attribute values.
            Logger.log(TAG, "User attributes to upload " + json.toString());
        } catch (JSONException e) {
            Logger.log(TAG, "Cannot of JSON Object for attributes request", e);
        }
        return json;
    }

    /**
     * Each attribute is converted separately, so one failure drops only that attribute.
     */
    private static JSONArray attributesToJsonArray(List<Attribute> attributes) {
        JSONArray jsonArray = new JSONArray();
        for (Attribute attribute : attributes) {
            try {
                jsonArray.put(attributeToJson(attribute));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }
}
