/*
 * Groups conditions from rule JSON under one logic operator. matches folds each condition's result
 * into the operator's starting value. isOnlyAppLaunch and getLocationEvent inspect the conditions
 * for CampaignRule.
 */
package com.dorbevex.android.internal.campaign.rules;

import com.dorbevex.android.internal.network.InboxJsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trigger {
    private long triggerId;
    private LogicOperator logic;
    private List<Condition> conditions;

    public static Trigger fromJson(JSONObject obj) throws JSONException {
        final Trigger trigger = new Trigger();
        trigger.setLogic(LogicOperator.fromValue(obj.optString("boolean_logic")));

        // Conditions may or may not be there
        if (InboxJsonMapper.hasValue(obj, "events_conf")) {
            trigger.setConditions(Condition.listFromJson(obj.getJSONArray("events_conf")));
        }

        return trigger;
    }

    public static List<Trigger> listFromJson(JSONArray array) throws JSONException {
        final List<Trigger> triggers = new ArrayList<>();
        for(int i=0; i < array.length(); i++) {
            triggers.add(fromJson(array.getJSONObject(i)));
        }

        return triggers;
    }

    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    public void setLogic(LogicOperator logic) {
        this.logic = logic;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    /**
     * The condition list must be non-null, or this throws NullPointerException. True only for
     * exactly one app_launch_count condition.
     */
    public boolean isOnlyAppLaunch() {
        return conditions.size()==1 && conditions.get(0).isAppLaunchCount();
    }

    /**
     * With AND over results true then false, the fold goes true && true = true, then true && false
     * = false. Every condition is evaluated, even once the result is settled. A null condition
     * list returns the starting value: true for AND, false for OR or missing logic.
     */
    public boolean matches(List<String> insideAreas, int appLaunchCount) {
        // A missing or unknown boolean_logic is treated as OR.
        final LogicOperator operator = logic == null ? LogicOperator.OR : logic;
        boolean lastResult = operator.getDefaultValue();

        if (conditions == null) {
            return lastResult;
        }

        for(Condition condition : conditions) {
            lastResult = operator.apply(
                    lastResult,
                    condition.matches(insideAreas, appLaunchCount)
            );
        }

        return lastResult;
    }
    
    /**
     * Returns the first non-null location event among the conditions. The condition list must be
     * non-null.
     */
    public LogEvent getLocationEvent() {
        LogEvent logEvent = null;
        for(Condition condition : conditions) {
            if (logEvent != null) {
                continue;
            }
            logEvent = condition.getLocationEvent();
        }

        return logEvent;
    }

    public long getTriggerId() {
        return triggerId;
    }

    public LogicOperator getLogic() {
        return logic;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
