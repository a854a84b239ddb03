/*
 * Sends a POST to the deployment URL whose body holds only the FAID.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.UrlManager;

import org.json.JSONException;
import org.json.JSONObject;

class FaidRequest extends BaseRequest {

    FaidRequest() {
        super(HttpMethod.POST, UrlManager.getInstance().getDeploymentUrl(), buildFaidBody());
    }

    private static RequestBody buildFaidBody() {
        JSONObject bodyJson = new JSONObject();
        try {
            // If the put throws, the exception is dropped and an empty object is sent.
            bodyJson.put("FAID", DeviceInfo.getFaid());
        } catch (JSONException e) {
        }

        return new RequestBody(bodyJson);
    }
}
