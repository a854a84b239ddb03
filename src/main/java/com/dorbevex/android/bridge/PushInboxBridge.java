package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.Consents;
import com.talmetec.AnalyticsSdk.Profile;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushInboxBridge {
    @JavascriptInterface
    public String get(String str) {
        Profile consent = Consents.getConsent(str);
        if (consent == null) {
            return null;
        }
        JSONObject json = InboxJsonMapper.toJson(Consents.getConsent(str));
        return json != null ? json.toString() : null;
    }

    @JavascriptInterface
    public String getAll() {
        JSONArray jsonArray = InboxJsonMapper.toJsonArray(Consents.getAllConsents());
        return jsonArray == null ? null : jsonArray.toString();
    }

    @JavascriptInterface
    public void delete(String... strArr) {
        Consents.resetConsents(strArr);
    }

    @JavascriptInterface
    public void markAsRead(String... strArr) {
        Consents.grantConsents(strArr);
    }

    @JavascriptInterface
    public void markAsUnread(String... strArr) {
        Consents.revokeConsents(strArr);
    }
}
