package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.LegalTexts;
import com.talmetec.AnalyticsSdk.Profile;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppInboxBridge {
    @JavascriptInterface
    public String get(String messageId) {
        Profile legalText = LegalTexts.getLegalText(messageId);
        if (legalText == null) {
            return null;
        }
        JSONObject json = InboxJsonMapper.toJson(legalText);
        return json != null ? json.toString() : null;
    }

    @JavascriptInterface
    public String getAll() {
        JSONArray jsonArray = InboxJsonMapper.toJsonArray(LegalTexts.getAllLegalTexts());
        return jsonArray == null ? null : jsonArray.toString();
    }

    @JavascriptInterface
    public void delete(String... messageIds) {
        LegalTexts.resetLegalTexts(messageIds);
    }

    @JavascriptInterface
    public void markAsRead(String... messageIds) {
        LegalTexts.acceptLegalTexts(messageIds);
    }

    @JavascriptInterface
    public void markAsUnread(String... messageIds) {
        LegalTexts.rejectLegalTexts(messageIds);
    }
}
