package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.Consents;
import com.talmetec.AnalyticsSdk.Profile;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushInboxBridge {
    @JavascriptInterface
    public String get(String messageId) {
        Profile consent = Consents.getConsent(messageId);
        if (consent == null) {
            return null;
        }
        JSONObject json = InboxJsonMapper.toJson(Consents.getConsent(messageId));
        return json != null ? json.toString() : null;
    }

    @JavascriptInterface
    public String getAll() {
        JSONArray jsonArray = InboxJsonMapper.toJsonArray(Consents.getAllConsents());
        return jsonArray == null ? null : jsonArray.toString();
    }

    @JavascriptInterface
    public void delete(String... messageIds) {
        Consents.resetConsents(messageIds);
    }

    @JavascriptInterface
    public void markAsRead(String... messageIds) {
        Consents.grantConsents(messageIds);
    }

    @JavascriptInterface
    public void markAsUnread(String... messageIds) {
        Consents.revokeConsents(messageIds);
    }
}
