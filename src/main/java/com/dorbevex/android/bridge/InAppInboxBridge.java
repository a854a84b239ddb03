/*
 * Exposes the in-app message inbox to JavaScript running in a WebView. Each method is marked
 * @JavascriptInterface and passes its call on to InAppMessages, because the bridge carries only
 * strings and primitives across to the page. Messages go out as JSON text built by
 * InboxJsonMapper.
 */
package com.dorbevex.android.bridge;

import android.webkit.JavascriptInterface;

import com.talmetec.AnalyticsSdk.InAppMessages;
import com.talmetec.AnalyticsSdk.Message;
import com.dorbevex.android.internal.network.InboxJsonMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppInboxBridge {
    @JavascriptInterface
    public String get(String messageId) {
        // An unknown id stops here with null, so the mapper is never handed a missing message.
        Message message = InAppMessages.getMessage(messageId);
        if (message == null) {
            return null;
        }
        JSONObject json = InboxJsonMapper.toJson(message);
        return json != null ? json.toString() : null;
    }

    @JavascriptInterface
    public String getAll() {
        JSONArray jsonArray = InboxJsonMapper.toJsonArray(InAppMessages.getAll());
        // When the mapper gives no array, the page gets null rather than the text of an empty
        // list.
        return jsonArray == null ? null : jsonArray.toString();
    }

    @JavascriptInterface
    public void delete(String... messageIds) {
        InAppMessages.delete(messageIds);
    }

    @JavascriptInterface
    public void markAsRead(String... messageIds) {
        InAppMessages.markAsRead(messageIds);
    }

    @JavascriptInterface
    public void markAsUnread(String... messageIds) {
        InAppMessages.markAsUnread(messageIds);
    }
}
