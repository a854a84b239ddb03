package com.dorbevex.android.internal.filter;

import com.talmetec.AnalyticsSdk.Profile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Profile view of a filter. Each Profile accessor returns a filter field rather than one of the
 * same name: getAppKey gives the title, getAppSecret the message, and getApiUrl the category.
 */
public class FilterEntry implements Profile {

    private String title;
    private String message;
    private String imageUrl;
    private String actionUrl;
    private String deeplink;
    private String category;
    private String segment;
    private String label;
    private String tag;
    /**
     * Starts as an empty map, so getCustomProperties is non-null until setProperties replaces it.
     */
    private Map<String, String> properties = new HashMap<>();
    private Date date;
    private JSONObject payload;

    private boolean notification;
    private boolean inApp;
    private boolean sent;

    @Override
    public String getUserIdentifier() {
        return actionUrl;
    }

    @Override
    public String getAppKey() {
        return title;
    }

    @Override
    public String getAppSecret() {
        return message;
    }

    @Override
    public String getApiUrl() {
        return category;
    }

    @Override
    public String getLanguage() {
        return deeplink;
    }

    @Override
    public String getCountry() {
        return imageUrl;
    }

    @Override
    public String getPlatform() {
        return tag;
    }

    /**
     * Returns the notification flag. FilterManager.saveFilter reads it to choose the
     * "filter_notification" list.
     */
    @Override
    public boolean isDebug() {
        return notification;
    }

    /**
     * Returns the in-app flag. saveFilter checks it only when the notification branch was not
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
        return label;
    }

    @Override
    public JSONObject getConfigJson() {
        return payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
