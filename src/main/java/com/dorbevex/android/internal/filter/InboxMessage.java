package com.dorbevex.android.internal.filter;

import com.talmetec.AnalyticsSdk.Profile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Profile view of an inbox message, a push or in-app message kept in the archive. Each Profile
 * accessor returns a message field rather than one of the same name: getAppKey gives the id, getAppSecret the campaign id, and getApiUrl the type.
 */
public class InboxMessage implements Profile {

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
     * Starts as an empty map, so getCustomProperties is non-null until setProperties replaces it.
     */
    private Map<String, String> properties = new HashMap<>();
    private Date date;
    private JSONObject payload;

    private boolean notification;
    private boolean inApp;
    private boolean read;

    @Override
    public String getUserIdentifier() {
        return deepLinkUrl;
    }

    @Override
    public String getAppKey() {
        return id;
    }

    @Override
    public String getAppSecret() {
        return campaignId;
    }

    @Override
    public String getApiUrl() {
        return type;
    }

    @Override
    public String getLanguage() {
        return title;
    }

    @Override
    public String getCountry() {
        return body;
    }

    @Override
    public String getPlatform() {
        return layout;
    }

    /**
     * Returns the notification flag. InboxManager.saveMessage reads it to choose the
     * "filter_notification" list.
     */
    @Override
    public boolean isDebug() {
        return notification;
    }

    /**
     * Returns the in-app flag. saveMessage checks it only when the notification branch was not
     * taken.
     */
    @Override
    public boolean isEnabled() {
        return inApp;
    }

    @Override
    public Map<String, String> getCustomProperties() {
        // Returns the stored map itself, so changes a caller makes show up in this entry. It is
        // null after setProperties(null).
        return properties;
    }

    @Override
    public String getVersion() {
        return url;
    }

    @Override
    public JSONObject getConfigJson() {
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

    public void setProperties(Map<String, String> properties) {
        // Stores the given map as is. Later changes to that map show up in this entry.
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
