/*
 * Represents an event pattern from rule JSON, matched against recorded LogEntry items. fromJson
 * reads the type by ordinal and the name, both required, plus an optional detail string and hash.
 * listFromJson gives every event in a list the same negated flag; UnlessGroup passes true.
 * matchesEntry handles enter-area and exit-area patterns by their detail alone. Every other
 * pattern is compared on name, type and detail, and then through an optional location check that
 * asks the attached Campaign.
 */
package com.dorbevex.android.internal.campaign.rules;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.LogEntry.LogType;
import com.dorbevex.android.internal.campaign.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent {
    private long eventId;
    private LogType type;
    private String name;
    private String detailString;
    private String detailHash;
    private boolean negated;
    private boolean matched;
    private Campaign locationChecker;

    public static LogEvent fromJson(JSONObject obj) throws JSONException {
        final LogEvent event = new LogEvent();
        event.setType(LogType.fromOrdinal(obj.getInt("type")));
        event.setName(obj.getString("name"));
        // optString gives an empty string when the key is missing, so detailString is non-null
        // after parsing. In matchesEntry, an empty detail string means any detail is accepted.
        event.setDetailString(obj.optString("detail_string"));
        event.setDetailHash(obj.optString("detail_hash"));

        return event;
    }
    public static List<LogEvent> listFromJson(JSONArray array, boolean negateEvents) throws JSONException {
        final List<LogEvent> events = new ArrayList<>();
        for(int i=0; i < array.length(); i++) {
            final LogEvent event = fromJson(array.getJSONObject(i));
            event.setNegated(negateEvents);
            events.add(event);
        }

        return events;
    }

    /**
     * Returns true only when a Campaign is attached, it has a primary event, and that event's
     * detail string is not among the area names the Campaign reports for this location and event
     * name. With no checker attached, nothing is excluded.
     */
    private boolean isExcludedByLocation(Location location, String eventName) {
        if (locationChecker == null) {
            return false;
        }

        final LogEvent primaryEvent = locationChecker.getPrimaryEvent();
        return primaryEvent != null && !locationChecker.getMatchedAreaNames(location, eventName)
                .contains(primaryEvent.getDetailString());
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setLocationChecker(Campaign locationChecker) {
        this.locationChecker = locationChecker;
    }

    public void setType(LogType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public boolean isInAreaEvent() {
        return "IsInArea".equals(name);
    }

    /**
     * An EnterArea pattern matches only automatic entries named FALogNameUserEnteredArea, and an
     * ExitArea pattern matches only automatic entries named FALogNameUserExitedArea. In both cases
     * the entry's logDetails must equal detailString, ignoring case, and the type and location
     * checks are skipped. Entries that don't fit these branches fall through to the general
     * comparison.
     */
    public boolean matchesEntry(LogEntry entry, Location location) {
        if (
            name.equalsIgnoreCase("EnterArea")
                && "FALogNameUserEnteredArea".equalsIgnoreCase(entry.getName())
                && LogEntry.LogType.AUTOMATIC == entry.getLogType()
        ) {
            // logDetails is read from the entry's JSON form; when it is missing it reads as an
            // empty string.
            return entry.toJson().optString("logDetails").equalsIgnoreCase(detailString);
        }

        if (
            name.equalsIgnoreCase("ExitArea")
                && "FALogNameUserExitedArea".equalsIgnoreCase(entry.getName())
                && LogEntry.LogType.AUTOMATIC == entry.getLogType()
        ) {
            return entry.toJson().optString("logDetails").equalsIgnoreCase(detailString);
        }

        // For example, a pattern named "Purchase" with an empty detail matches any entry named
        // "purchase" of the same type, unless the location check excludes it.
        return name.equalsIgnoreCase(entry.getName())
                && type == entry.getLogType()
                && (TextUtils.isEmpty(detailString) || entry.toJson().optString("logDetails").equalsIgnoreCase(detailString))
                && !isExcludedByLocation(location, entry.getName());
    }

    public long getEventId() {
        return eventId;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public LogType getType() {
        return type;
    }

    public void setDetailHash(String detailHash) {
        this.detailHash = detailHash;
    }

    public String getName() {
        return name;
    }

    public String getDetailString() {
        return detailString;
    }

    public String getDetailHash() {
        return detailHash;
    }

    public boolean isNegatedFlag() {
        return negated;
    }

    public boolean isMatchedFlag() {
        return matched;
    }
}
