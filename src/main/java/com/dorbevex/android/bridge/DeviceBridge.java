/*
 * Lets page script in a web view log events and errors and read the device and user ids. Each
 * method passes its arguments straight to AnalyticsSdk and returns its result unchanged.
 */
package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk;

public class DeviceBridge {
    @JavascriptInterface
    public void logEvent(String eventName) {
        AnalyticsSdk.logEvent(eventName);
    }

    @JavascriptInterface
    public void logEvent(String eventName, String value) {
        AnalyticsSdk.logEvent(eventName, value);
    }

    @JavascriptInterface
    public void logError(String errorMessage) {
        AnalyticsSdk.logError(errorMessage);
    }

    @JavascriptInterface
    public void logError(String errorMessage, String errorDetails) {
        AnalyticsSdk.logError(errorMessage, errorDetails);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return AnalyticsSdk.getDeviceId();
    }

    @JavascriptInterface
    public String getUserId() {
        return AnalyticsSdk.getUserId();
    }
}
