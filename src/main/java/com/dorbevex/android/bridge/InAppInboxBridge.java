package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.LegalTexts;
import com.talmetec.AnalyticsSdk.Profile;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppInboxBridge {
    @JavascriptInterface
    public String get(String str) {
        Profile legalText = LegalTexts.getLegalText(str);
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
    public void delete(String... strArr) {
        LegalTexts.resetLegalTexts(strArr);
    }

    @JavascriptInterface
    public void markAsRead(String... strArr) {
        LegalTexts.acceptLegalTexts(strArr);
    }

    @JavascriptInterface
    public void markAsUnread(String... strArr) {
        LegalTexts.rejectLegalTexts(strArr);
    }
}
