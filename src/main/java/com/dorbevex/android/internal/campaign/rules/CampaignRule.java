/*
 * Builds a campaign rule from JSON and answers questions about it: whether it repeats and which
 * location event it waits on. fromJson fills the rule through its setters. The "every_time" key is
 * required, so a JSON object without it throws JSONException. The trigger list, the geofencing
 * areas and the unless group stay null unless InboxJsonMapper.hasValue reports their key.
 * isRepeatable and getLocationEvent then read the parsed triggers, and each Trigger reads its own
 * conditions.
 */
package com.dorbevex.android.internal.campaign.rules;

import com.dorbevex.android.internal.network.InboxJsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignRule {

    private long ruleId;
    private boolean everyTime;
    private LogicOperator logic;
    private List<Trigger> triggers;
    private List<GeofencingArea> geofencingAreas;
    private UnlessGroup unlessGroup;

    public static CampaignRule fromJson(JSONObject obj) throws JSONException {
        final CampaignRule rule = new CampaignRule();

        rule.setEveryTime(obj.getBoolean("every_time"));
        // optString gives an empty string when the key is absent, and fromValue maps that to null,
        // so logic can be null after parsing.
        rule.setLogic(LogicOperator.fromValue(obj.optString("boolean_logic")));

        if (InboxJsonMapper.hasValue(obj, "triggers")) {
            rule.setTriggers(Trigger.listFromJson(obj.getJSONArray("triggers")));
        }

        if (InboxJsonMapper.hasValue(obj, "geofencing_areas")) {
            rule.setGeofencingAreas(GeofencingArea.listFromJson(obj.getJSONArray("geofencing_areas")));
        }

        if (InboxJsonMapper.hasValue(obj, "unless_events")) {
            rule.setUnlessGroup(UnlessGroup.fromJson(obj.getJSONObject("unless_events")));
        }

        return rule;
    }

    /**
     * True only when there is exactly one trigger and that trigger holds a single app-launch-count
     * condition. A null trigger list gives false.
     */
    private boolean hasOnlyAppLaunchTrigger() {
        return triggers != null && triggers.size() == 1 && triggers.get(0).isOnlyAppLaunch();
    }

    /**
     * Never returns null: when no areas were parsed, each call returns a new empty list.
     */
    public List<GeofencingArea> getGeofencingAreasOrEmpty() {
        return geofencingAreas == null ? new ArrayList<>() : geofencingAreas;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public void setLogic(LogicOperator logic) {
        this.logic = logic;
    }

    public void setUnlessGroup(UnlessGroup unlessGroup) {
        this.unlessGroup = unlessGroup;
    }

    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers;
    }

    public void setEveryTime(boolean everyTime) {
        this.everyTime = everyTime;
    }

    /**
     * Returns the first non-null location event among the triggers, in list order. Once one is
     * found, the later triggers are skipped. The trigger list must be non-null, so a rule parsed
     * without "triggers" throws NullPointerException here.
     */
    public LogEvent getLocationEvent() {
        LogEvent logEvent = null;
        for(Trigger trigger : triggers) {
            if (logEvent != null) {
                continue;
            }
            logEvent = trigger.getLocationEvent();
        }

        return logEvent;
    }

    public void setGeofencingAreas(List<GeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }

    public long getRuleId() {
        return ruleId;
    }

    /**
     * For example, every_time true with one trigger whose only condition is app_launch_count gives
     * false. every_time true with two triggers gives true.
     */
    public boolean isRepeatable() {
        return everyTime && !hasOnlyAppLaunchTrigger();
    }

    public LogicOperator getLogic() {
        return logic;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<GeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public UnlessGroup getUnlessGroup() {
        return unlessGroup;
    }
}
