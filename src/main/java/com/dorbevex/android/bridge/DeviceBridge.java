package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.Analytics;

public class DeviceBridge {
    @JavascriptInterface
    public void logEvent(String str) {
        Analytics.hasTag(str);
    }

    @JavascriptInterface
    public void logEvent(String str, String str2) {
        Analytics.hasAttribute(str, str2);
    }

    @JavascriptInterface
    public void logError(String str) {
        Analytics.isEventRecorded(str);
    }

    @JavascriptInterface
    public void logError(String str, String str2) {
        Analytics.hasValue(str, str2);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return Analytics.getAppId();
    }

    @JavascriptInterface
    public String getUserId() {
        return Analytics.getUserId();
    }
}
