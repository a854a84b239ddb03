/*
 * Represents one trigger condition parsed from JSON, tested against the areas the device is inside
 * and the app launch count. fromJson reads the identifier, the threshold, the operator and an
 * optional event. It never sets value or conditionId, so value stays 0 unless setValue is called.
 * matches tries the app-launch-count test first, then the in-area location test, and only then
 * compares value with threshold using the operator.
 */
package com.dorbevex.android.internal.campaign.rules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    private long conditionId;
    private String identifier;
    private int threshold;
    private ComparisonOperator operator;
    private LogEvent event;
    private int value;

    public static Condition fromJson(JSONObject obj) throws JSONException {
        final Condition condition = new Condition();

        condition.setIdentifier(obj.optString("identifier"));
        // The threshold defaults to 1 when the key is absent or not numeric.
        condition.setThreshold(obj.optInt("threshold", 1));
        condition.setOperator(ComparisonOperator.fromSymbol(obj.optString("operator")));

        // LogEvent may or may not be part of the object
        final JSONObject eventObj = obj.optJSONObject("event");
        if (eventObj != null) {
            condition.setEvent(LogEvent.fromJson(eventObj));
        }

        return condition;
    }
    public static List<Condition> listFromJson(JSONArray array) throws JSONException {
        final List<Condition> conditions = new ArrayList<>();
        for(int i=0; i < array.length(); i++) {
            conditions.add(fromJson(array.getJSONObject(i)));
        }

        return conditions;
    }

    public boolean isAppLaunchCount() {
        return "app_launch_count".equals(identifier);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setConditionId(long conditionId) {
        this.conditionId = conditionId;
    }

    public void setEvent(LogEvent event) {
        this.event = event;
    }

    public void setOperator(ComparisonOperator operator) {
        this.operator = operator;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * For example, an app_launch_count condition with threshold 3 matches only when appLaunchCount
     * is exactly 3, whatever the operator. A location_event condition whose event is named
     * IsInArea matches when insideAreas contains that event's detail string. Otherwise, ">=" with
     * value 0 and threshold 1 gives false.
     */
    public boolean matches(List<String> insideAreas, int appLaunchCount) {
        if (isAppLaunchCount()) {
            return appLaunchCount == threshold;
        }

        if (
            "location_event".equals(identifier)
                && event != null
                && event.isInAreaEvent()
        ) {
            return insideAreas.contains(event.getDetailString());
        }

        // fromJson always sets a non-null operator, because fromSymbol has a default. A null
        // passed to setOperator makes this switch throw NullPointerException.
        switch (operator) {
            case LESSER_THAN: return value <= threshold;
            case STRICT_LESSER_THAN:
                return value < threshold;
            case GREATER_THAN:
                return value >= threshold;
            case STRICT_GREATER_THAN:
                return value > threshold;
            case EQUAL:
            default:
                return value == threshold;
        }
    }

    /**
     * Uses the same test as the location branch of matches. The event is returned only for
     * location_event conditions whose event is named IsInArea, and null in every other case.
     */
    public LogEvent getLocationEvent() {
        final boolean found =
            "location_event".equals(identifier)
                && event != null
                && event.isInAreaEvent();

        return found ? event : null;
    }

    public long getConditionId() {
        return conditionId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getThreshold() {
        return threshold;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public LogEvent getEvent() {
        return event;
    }

    public int getValue() {
        return value;
    }
}
