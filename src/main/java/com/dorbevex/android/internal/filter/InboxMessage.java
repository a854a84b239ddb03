/*
 * Plain data object for one inbox message that the Message interface exposes read-only. It is
 * filled through its setters and handed to InboxManager.saveMessage, which files it by its
 * notification and in-app flags. The getters return the stored references unchanged, so every
 * field except properties reads null (or false) until its setter has run.
 */
package com.dorbevex.android.internal.filter;

import com.talmetec.AnalyticsSdk.Message;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A push or in-app message kept in the inbox archive, as the facade's Message.
 */
public class InboxMessage implements Message {

    private String id;
    private String campaignId;
    private String body;
    private String deepLinkUrl;
    private String title;
    private String type;
    private String category;
    private String url;
    private String layout;
    /**
     * Starts as an empty map, so getCustomProperties returns a non-null map until setProperties
     * replaces it.
     */
    private Map<String, String> properties = new HashMap<>();
    private Date date;
    /**
     * Kept as given and returned by getRawData with no copy or parsing.
     */
    private JSONObject payload;

    /**
     * The notification and inApp flags are independent and may both be true. In that case
     * saveMessage stores the message only under "filter_notification".
     */
    private boolean notification;
    private boolean inApp;
    private boolean read;

    @Override
    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCampaignId() {
        return campaignId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    /**
     * Returns the notification flag. InboxManager.saveMessage reads it to choose the
     * "filter_notification" list.
     */
    @Override
    public boolean isPush() {
        return notification;
    }

    /**
     * Returns the in-app flag. saveMessage checks it only when the notification branch was not
     * taken.
     */
    @Override
    public boolean isInApp() {
        return inApp;
    }

    @Override
    public Map<String, String> getCustomProperties() {
        // Returns the held map itself, so changes made by a caller show up in this message.
        return properties;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public JSONObject getRawData() {
        return payload;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Stores the caller's map reference. Passing null makes getCustomProperties return null from
     * then on.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setInApp(boolean inApp) {
        this.inApp = inApp;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
