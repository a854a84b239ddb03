/*
 * Holds the events of a rule's "unless_events" object together with their logic operator. fromJson
 * requires the "events" array and marks each event negated. The logic is null when boolean_logic
 * is absent or unknown, and groupId is set only through its setter.
 */
package com.dorbevex.android.internal.campaign.rules;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlessGroup {
    private long groupId;
    private LogicOperator logic;
    private List<LogEvent> events;

    public static UnlessGroup fromJson(JSONObject obj) throws JSONException {
        final UnlessGroup group = new UnlessGroup();
        group.setLogic(LogicOperator.fromValue(obj.optString("boolean_logic")));
        group.setEvents(LogEvent.listFromJson(obj.getJSONArray("events"), true));

        return group;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setLogic(LogicOperator logic) {
        this.logic = logic;
    }

    public void setEvents(List<LogEvent> events) {
        this.events = events;
    }

    public LogicOperator getLogic() {
        return logic;
    }

    public List<LogEvent> getEvents() {
        return events;
    }
}
