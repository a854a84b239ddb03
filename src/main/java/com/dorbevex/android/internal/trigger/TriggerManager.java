/*
 * Holds the active campaigns loaded from the campaign store and evaluates their trigger and
 * "unless" rules against log entries and the current location. checkConditionEvents and
 * checkUnlessEvents record matches for each log entry: condition counters are incremented and
 * unless events are marked matched, and each change is persisted through the campaign store.
 * getTriggeredScenarios marks campaigns whose triggers pass as triggered, and
 * collectExpiredTriggers cancels triggered campaigns whose unless events match. Both of these
 * persist the new state, log an automatic event and return the affected campaigns. reloadTriggers,
 * also run by the constructor, replaces the in-memory list with the store's current active
 * campaigns.
 */
package com.dorbevex.android.internal.trigger;

import android.location.Location;

import com.dorbevex.android.internal.DeviceInfo;
import com.dorbevex.android.internal.SdkHub;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.rules.Condition;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.campaign.rules.LogEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages a list of triggers.
 * It refresh the triggers, check if a trigger is reached and mark them as reached.
 */
public class TriggerManager {

    private static TriggerManager instance;

    /**
     * Replaced wholesale only by reloadTriggers; the other methods read it and change the state of
     * the Campaign objects it holds.
     */
    private final List<Campaign> triggers;
    /**
     * Read once at construction and then passed to every checkTriggers call; this singleton never
     * re-reads it.
     */
    private int appLaunchCount;

    /**
     * Returns singleton instance.
     */
    public static synchronized TriggerManager getInstance() {
        if (instance == null) {
            instance = new TriggerManager();
        }
        return instance;
    }

    private TriggerManager() {
        triggers = new ArrayList<>();
        appLaunchCount = DeviceInfo.getAppLaunchCount();
        reloadTriggers();
    }

    public List<Campaign> getTriggeredScenarios(Location location, String lastLogName) {
        List<Campaign> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            boolean isTriggered = trigger.isTriggered();
            // An untriggered campaign is always checked, but a triggered one only if it is time
            // based, so other campaigns can fire at most once.
            if ((!isTriggered || trigger.isTimeBased())
                    && trigger.checkTriggers(location, lastLogName, appLaunchCount)) {
                // Logged on the first trigger and on a re-trigger of a canceled campaign; a
                // time-based repeat that was never canceled is returned without being logged.
                if (!isTriggered || trigger.isCanceled()) {
                    SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameTriggersReached", trigger.getIdentifier());
                }
                trigger.setTriggered(true);
                // Persisted on every pass, including the repeat triggers of time-based campaigns.
                SdkHub.getCampaignStore().updateCampaignState(trigger);
                result.add(trigger);
            }
        }
        return result;
    }

    public void checkConditionEvents(LogEntry currentLogEntry, Location currentLocation) {
        // Entries with no name are skipped entirely, so no counter changes.
        if (currentLogEntry == null || currentLogEntry.getName() == null) {
            return;
        }
        List<Condition> conditions = getTriggerConditions();
        for (Condition condition : conditions) {
            processCondition(currentLogEntry, condition, currentLocation);
        }
    }

    public void processUnlessEvent(LogEntry currentLogEntry, LogEvent event, Location currentLocation) {
        // Only sets the flag to true; nothing here clears it once it has matched.
        if (event != null && event.matchesEntry(currentLogEntry, currentLocation)) {
            event.setMatched(true);
            SdkHub.getCampaignStore().updateEvent(event);
        }
    }

    public void processCondition(LogEntry currentLogEntry, Condition condition, Location currentLocation) {
        LogEvent event = condition.getEvent();
        if (event != null && event.matchesEntry(currentLogEntry, currentLocation)) {
            // Each matching entry adds one, so three matching entries take a count from 0 to 3.
            condition.setValue(condition.getValue() + 1);
            SdkHub.getCampaignStore().updateConditionCount(condition);
        }
    }

    public synchronized void reloadTriggers() {
        List<Campaign> readyTriggers = SdkHub.getCampaignStore().getActiveCampaigns(true);
        // Clearing before addAll makes the list mirror the store without duplicates.
        if (!triggers.isEmpty()) {
            triggers.clear();
        }
        triggers.addAll(readyTriggers);
    }

    public void checkUnlessEvents(LogEntry currentLogEntry, Location currentLocation) {
        if (currentLogEntry == null || currentLogEntry.getName() == null) {
            return;
        }
        // Only the events of campaigns already triggered are included, so unless events of
        // untriggered campaigns are never marked.
        List<LogEvent> events = getUnlessEvents();
        for (LogEvent event : events) {
            processUnlessEvent(currentLogEntry, event, currentLocation);
        }
    }

    public List<GeofencingArea> getGeofencingAreas() {
        List<GeofencingArea> geofencingAreas = new ArrayList<>();
        for (Campaign trigger : triggers) {
            // Collects the geofencing areas of every loaded campaign, triggered or not.
            geofencingAreas.addAll(trigger.getGeofencingAreas());
        }
        return geofencingAreas;
    }

    public List<Campaign> collectExpiredTriggers() {
        List<Campaign> toExpire = new ArrayList<>();
        for (Campaign trigger : triggers) {
            boolean isTriggered = trigger.isTriggered();
            // The !isCanceled test means each campaign is canceled, persisted and logged at most
            // once while its canceled flag stays set.
            if (isTriggered && !trigger.isCanceled() && trigger.matchesUnlessEvents()) {
                trigger.setCanceled(true);
                SdkHub.getCampaignStore().updateCampaignState(trigger);
                toExpire.add(trigger);
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameUnlessConditionsReached", trigger.getIdentifier());
            }
        }

        return toExpire;
    }

    public List<Condition> getTriggerConditions() {
        List<Condition> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            List<Condition> conditions = trigger.getTriggerConditions();
            // Null condition lists are skipped.
            if (conditions != null) {
                result.addAll(conditions);
            }
        }

        return result;
    }

    public List<LogEvent> getUnlessEvents() {
        List<LogEvent> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            // Campaigns not yet triggered contribute nothing, and null event lists are
            // skipped.
            if (!trigger.isTriggered()) {
                continue;
            }
            List<LogEvent> events = trigger.getUnlessEvents();
            if (events != null) {
                result.addAll(events);
            }
        }

        return result;
    }
}
