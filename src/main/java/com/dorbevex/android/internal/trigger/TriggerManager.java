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

    private final List<Campaign> triggers;
    /**
     * Read once in the constructor and passed to every checkTriggers call. reloadTriggers does not
     * refresh it.
     */
    private int timeout;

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
        timeout = DeviceInfo.getAppLaunchCount();
        // The list is filled at construction, so the first getInstance call already queries the
        // campaign manager.
        reloadTriggers();
    }

    public List<Campaign> getTriggeredScenarios(Location location, String lastLogName) {
        List<Campaign> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            boolean isTriggered = trigger.isTriggered();
            // A campaign that is already triggered is rechecked only when it is time-based. It can
            // then be returned on every match.
            if ((!isTriggered || trigger.isTimeBased())
                    && trigger.checkTriggers(location, lastLogName, timeout)) {
                // Logged on the first trigger or when the campaign was cancelled, so repeated hits
                // of a running time-based campaign are not logged again.
                if (!isTriggered || trigger.isCanceled()) {
                    SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameTriggersReached", trigger.getIdentifier());
                }
                trigger.setTriggered(true);
                // Saved on every match, including repeated matches.
                SdkHub.getCampaignStore().updateCampaignState(trigger);
                result.add(trigger);
            }
        }
        return result;
    }

    public void checkLocationTriggers(LogEntry currentLogEntry, Location currentLocation) {
        // Entries without a name are ignored.
        if (currentLogEntry == null || currentLogEntry.getName() == null) {
            return;
        }
        // Conditions come from every loaded campaign, triggered or not.
        List<Condition> items = getTriggerItems();
        for (Condition item : items) {
            processTriggerItem(currentLogEntry, item, currentLocation);
        }
    }

    public void processTrigger(LogEntry currentLogEntry, LogEvent trigger, Location currentLocation) {
        if (trigger != null && trigger.matchesEntry(currentLogEntry, currentLocation)) {
            // Only sets the flag. A repeated match re-saves the same state.
            trigger.setMatched(true);
            SdkHub.getCampaignStore().updateEvent(trigger);
        }
    }

    public void processTriggerItem(LogEntry currentLogEntry, Condition item, Location currentLocation) {
        LogEvent trigger = item.getEvent();
        if (trigger != null && trigger.matchesEntry(currentLogEntry, currentLocation)) {
            // Counts matches: each matching log entry adds one to the condition and saves it.
            item.setValue(item.getValue() + 1);
            SdkHub.getCampaignStore().updateConditionCount(item);
        }
    }

    public synchronized void reloadTriggers() {
        // Fetched before clearing, so if the fetch throws, the old list stays intact. The final
        // list is refilled in place rather than replaced.
        List<Campaign> readyTriggers = SdkHub.getCampaignStore().getActiveCampaigns(true);
        if (!triggers.isEmpty()) {
            triggers.clear();
        }
        triggers.addAll(readyTriggers);
    }

    public void checkGeoTriggers(LogEntry currentLogEntry, Location currentLocation) {
        if (currentLogEntry == null || currentLogEntry.getName() == null) {
            return;
        }
        // Only conditions of campaigns that are already triggered are checked.
        List<LogEvent> triggers = getTriggerEvents();
        for (LogEvent trigger : triggers) {
            processTrigger(currentLogEntry, trigger, currentLocation);
        }
    }

    public List<GeofencingArea> getActions() {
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
            // A campaign expires at most once: it must be triggered, not yet cancelled, and
            // matching its conditions. It is then cancelled, saved, returned and logged.
            if (isTriggered && !trigger.isCanceled() && trigger.matchesUnlessEvents()) {
                trigger.setCanceled(true);
                SdkHub.getCampaignStore().updateCampaignState(trigger);
                toExpire.add(trigger);
                SdkHub.getLogManager().logEventWithValue(LogEntry.LogType.AUTOMATIC, "FALogNameUnlessConditionsReached", trigger.getIdentifier());
            }
        }

        return toExpire;
    }

    public List<Condition> getTriggerItems() {
        List<Condition> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            List<Condition> items = trigger.getTriggerConditions();
            // Null action lists are skipped.
            if (items != null) {
                result.addAll(items);
            }
        }

        return result;
    }

    public List<LogEvent> getTriggerEvents() {
        List<LogEvent> result = new ArrayList<>();
        for (Campaign trigger : triggers) {
            // Campaigns not yet triggered contribute nothing, and null condition lists are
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
