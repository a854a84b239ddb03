/*
 * Builds request headers in a chained style. Accept and APIContext are always present, while
 * User-Agent and Content-Type are added only when chosen. toHeaders turns them into the map
 * BaseRequest copies onto the connection.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.DeviceInfo;

import java.util.HashMap;

class RequestHeaders {

    private String accept = "application/json";
    /**
     * Fixed when the headers are created, from DeviceInfo.isDebuggable() at that moment.
     */
    private String apiContext = DeviceInfo.isDebuggable() ? "DEV" : "PROD";
    private String userAgent = null;
    private String contentType = null;

    RequestHeaders() {
    }

    /**
     * Returns this, so the call chains directly after the constructor.
     */
    RequestHeaders withAndroidUserAgent() {
        userAgent = "Android";
        return this;
    }

    RequestHeaders withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Builds a new map on each call and skips null or empty values, so withContentType("") adds no
     * Content-Type header.
     */
    protected HashMap<String, String> toHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        if (!accept.isEmpty()) {
            headers.put("Accept", accept);
        }
        if (!apiContext.isEmpty()) {
            headers.put("APIContext", apiContext);
        }
        if (userAgent != null && !userAgent.isEmpty()) {
            headers.put("User-Agent", userAgent);
        }
        if (contentType != null && !contentType.isEmpty()) {
            headers.put("Content-Type", contentType);
        }
        return headers;
    }

}
