/*
 * Wraps the JSON object that BaseRequest writes as POST body text.
 */
package com.dorbevex.android.internal.network;

import org.json.JSONObject;

class RequestBody {
    private JSONObject body;

    RequestBody(JSONObject body) {
        this.body = body;
    }

    public JSONObject getBody() {
        return body;
    }
}
