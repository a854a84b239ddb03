/*
 * The same JavaScript bridge as the in-app one, but backed by PushMessages. Lookups return JSON
 * text built by InboxJsonMapper. delete, markAsRead and markAsUnread pass the id varargs straight
 * on to the push store.
 */
package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.PushMessages;
import com.talmetec.AnalyticsSdk.Message;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushInboxBridge {
    @JavascriptInterface
    public String get(String messageId) {
        // A missing message returns null to the page before any JSON is built.
        Message message = PushMessages.getMessage(messageId);
        if (message == null) {
            return null;
        }
        JSONObject json = InboxJsonMapper.toJson(PushMessages.getMessage(messageId));
        return json != null ? json.toString() : null;
    }

    @JavascriptInterface
    public String getAll() {
        JSONArray jsonArray = InboxJsonMapper.toJsonArray(PushMessages.getAll());
        // When the mapper gives no array, the page reads null, not "[]", so page code has to
        // handle both.
        return jsonArray == null ? null : jsonArray.toString();
    }

    @JavascriptInterface
    public void delete(String... messageIds) {
        PushMessages.delete(messageIds);
    }

    @JavascriptInterface
    public void markAsRead(String... messageIds) {
        PushMessages.markAsRead(messageIds);
    }

    @JavascriptInterface
    public void markAsUnread(String... messageIds) {
        PushMessages.markAsUnread(messageIds);
    }
}
