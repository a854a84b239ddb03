package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk;

public class DeviceBridge {
    @JavascriptInterface
    public void logEvent(String str) {
        AnalyticsSdk.hasTag(str);
    }

    @JavascriptInterface
    public void logEvent(String str, String str2) {
        AnalyticsSdk.hasAttribute(str, str2);
    }

    @JavascriptInterface
    public void logError(String str) {
        AnalyticsSdk.isEventRecorded(str);
    }

    @JavascriptInterface
    public void logError(String str, String str2) {
        AnalyticsSdk.hasValue(str, str2);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return AnalyticsSdk.getAppId();
    }

    @JavascriptInterface
    public String getUserId() {
        return AnalyticsSdk.getUserId();
    }
}
