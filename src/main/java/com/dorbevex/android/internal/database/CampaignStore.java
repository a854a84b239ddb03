/*
 * Stores marketing campaigns and their nested trigger rules in SQLite, alongside sessions, logs,
 * user attributes, inbox messages, a data wallet and GDPR requests, all reached through one
 * DatabaseHelper owned by a lazily created shared instance. Campaign rules form a tree. A campaign
 * row owns one triggers_confs row, which owns triggers, one unless group and geofencing areas.
 * Triggers own event_conf conditions, and conditions and unless groups own events. insertCampaign
 * writes this tree top down, handing each new row id to its children, and loadCampaignRule
 * rebuilds it with one query per level. Every child row also carries the campaign identifier so
 * deleteCampaignRules can drop a whole tree by that key, while sessions count as pending until
 * updateSessionId stores a server session id.
 */
package com.dorbevex.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.GdprRequest;
import com.dorbevex.android.internal.attribute.Attribute;
import com.dorbevex.android.internal.attribute.AttributeAction;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.filter.InboxManager;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.session.Session;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.InAppTemplateCampaign;
import com.dorbevex.android.internal.campaign.rules.CampaignRule;
import com.dorbevex.android.internal.campaign.rules.Condition;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.campaign.rules.LogEvent;
import com.dorbevex.android.internal.campaign.rules.Trigger;
import com.dorbevex.android.internal.campaign.rules.UnlessGroup;
import com.dorbevex.android.internal.network.InboxJsonMapper;
import com.dorbevex.android.internal.utils.Logger;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.talmetec.AnalyticsSdk.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contains the Database DAO for campaigns, logs, sessions and user attributes
 *
 */
public class CampaignStore {

    /**
     * Log tag shared with the DorbeVex class so that messages from this store appear under its
     * name.
     */
    private static final String logTag = DorbeVex.class.getName();
    /**
     * Shared store, null until the first getInstance call creates it.
     */
    private static CampaignStore instance = null;
    /**
     * Assigned once in the constructor. Every database access in this class goes through it via
     * getDbHelper, or is handed to Session.save.
     */
    private DatabaseHelper dbHelper;

    /**
     * Private so that getInstance is the only way to build a store and open a helper.
     */
    private CampaignStore(Context c) {
        dbHelper = new DatabaseHelper(c);
    }

    /**
     * Created lazily from DorbeVex.getContext(). Method-level synchronization ensures only one
     * instance is created.
     */
    public static synchronized CampaignStore getInstance() {
        if (instance == null) {
            instance = new CampaignStore(DorbeVex.getContext());
        }
        return instance;
    }

    /**
     * Synchronized accessor. It returns the same helper for the whole life of the instance, so
     * callers may hold the result.
     */
    public synchronized DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Selects rows of type "faiatemplate" whose end_date has not passed and which are not yet
     * viewed, newest row first, then narrows them with InAppTemplateCampaign.filterTemplates.
     * start_date is not compared here, and no rule tree is loaded for these campaigns.
     */
    public List<InAppTemplateCampaign> getTemplateCampaigns() {
        // Epoch milliseconds, the same unit insertCampaign writes to end_date via
        // getEndDate().getTime().
        long timeNow = new Date().getTime();
        String queryString = "type  =  ? AND end_date >= ? AND viewed = 0";
        String orderString = "_id DESC";
        String[] params = new String[]{"faiatemplate", Long.toString(timeNow)};
        // Try-with-resources closes the cursor after readCampaigns has consumed it. Rows the
        // mapper cannot read are dropped before filtering.
        try (Cursor cursor = getDbHelper().getReadableDatabase().query("campaigns", Tables.CampaignTable.COLUMNS, queryString, params, null, null, orderString)) {
            return InAppTemplateCampaign.filterTemplates(readCampaigns(cursor));
        }
    }

    /**
     * Looks up one campaign by its identifier column and returns null when no row matches or the
     * mapper returns null. Otherwise it attaches the rule tree, which itself is null when the
     * campaign has no triggers_confs row.
     */
    public Campaign getCampaignByIdentifier(String campaignID) {
        SQLiteDatabase readableDb = getDbHelper().getReadableDatabase();
        Campaign campaign = null;
        try (Cursor cursor = readableDb.query("campaigns", Tables.CampaignTable.COLUMNS, "identifier = ?",
                new String[]{campaignID}, null, null, null, "1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaign = CursorMapper.campaignFromCursor(cursor);
                } else {
                    Logger.debug(logTag, "Cannot retrieve campaign : " + campaignID);
                }
            }
        }

        if (campaign != null) {
            // The rule tree is loaded whatever isEnabled says, unlike getCampaignById, which loads
            // it only for enabled campaigns.
            campaign.setTriggerConfig(loadCampaignRule(campaign));
        }

        return campaign;

    }

    /**
     * Reads every campaign row with all columns and its rule tree, keyed by identifier. Rows the
     * mapper rejects are logged and skipped, and an empty table gives an empty map.
     */
    public Map<String, Campaign> getCampaignMap() {
        Map<String, Campaign> campaignMap = new HashMap<>();
        SQLiteDatabase readableDb = getDbHelper().getReadableDatabase();
        try (Cursor cursor = readableDb.query("campaigns", null, null, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    //Parsing campaign from cursor
                    Campaign campaign = CursorMapper.campaignFromCursor(cursor);
                    if (campaign != null) {
                        //Query triggers confs
                        campaign.setTriggerConfig(loadCampaignRule(campaign));
                        //Add in HashMap
                        Campaign oldCampaign = campaignMap.put(campaign.getIdentifier(), campaign);
                        // put returns the earlier value for the key, so a non-null result means
                        // two rows share an identifier. The row read later stays in the map.
                        if (oldCampaign != null) {
                            Logger.debug(logTag, "Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                        }
                    } else {
                        Logger.debug(logTag, "Error found, could not fetch the campaign from Database.");
                    }
                }
            }
        }
        return campaignMap;
    }

    /**
     * Pending sessions are those with no server id yet, either NULL or an empty string, returned
     * newest row first. An empty list comes back when none exist.
     */
    public List<Session> getPendingSessions() {
        List<Session> sessionPendingList = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String deviceSessionSelectQuery = "(session_id IS NULL OR session_id = '' )";
        String deviceSessionOrderBy = "_id DESC";
        // The selection has no placeholders, so an empty argument array is passed.
        try (Cursor cursor = db.query("sessions", null, deviceSessionSelectQuery, new String[0], null, null, deviceSessionOrderBy)) {
            if (cursor != null) {
                sessionPendingList = readSessions(cursor);
            }
        }
        return sessionPendingList;
    }

    /**
     * The exact complement of getPendingSessions: rows whose session_id is set and non-empty,
     * newest first.
     */
    public List<Session> getSentSessions() {
        List<Session> sentSessions = new ArrayList<>();
        SQLiteDatabase writableDb = getDbHelper().getWritableDatabase();
        String selectQuery = "session_id IS NOT NULL AND session_id != ''";
        String orderBy = "_id DESC";
        try (Cursor cursor = writableDb.query("sessions", null, selectQuery, null, null, null, orderBy)) {
            if (cursor != null) {
                sentSessions = readSessions(cursor);
            }
        }
        return sentSessions;
    }

    /**
     * Removes the rule rows of one campaign from all six rule tables, matched by campaign
     * identifier rather than by parent row id. It returns true when any table lost at least one
     * row. For example, a rule with one trigger, two conditions and two events gives 1+0+1+2+2+0 =
     * 6 and returns true. The campaigns row itself is not touched.
     */
    public boolean deleteCampaignRules(Campaign campaign) {
        int count = 0;
        SQLiteDatabase writableDb = getDbHelper().getWritableDatabase();
        // Rule rows are stored under the campaign identifier
        String campaignIdentifier = String.valueOf(campaign.getIdentifier());
        String selectQuery = "campaign_identifier=?";
        count = count + writableDb.delete("triggers_confs", selectQuery, new String[]{campaignIdentifier});
        count = count + writableDb.delete("unless_event", selectQuery, new String[]{campaignIdentifier});
        count = count + writableDb.delete("triggers", selectQuery, new String[]{campaignIdentifier});
        count = count + writableDb.delete("event_conf", selectQuery, new String[]{campaignIdentifier});
        count = count + writableDb.delete("events", selectQuery, new String[]{campaignIdentifier});
        count = count + writableDb.delete("geofencing_areas", selectQuery, new String[]{campaignIdentifier});
        return count != 0;
    }

    /**
     * Clears triggered and canceled on every campaign row at once. viewed is left alone, so viewed
     * campaigns stay excluded from the active queries.
     */
    public void resetTriggers() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("triggered", false);
        value.put("canceled", false);
        db.update("campaigns", value, null, null);
    }

    /**
     * Removes every log of the session, whether already sent or not.
     */
    private void deleteLogs(long sessionLocalId) {
        getDbHelper().getWritableDatabase().delete("logs", "session_local_id=?", new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Matches only closed rows, so a session that closeSession has not yet marked stays in place.
     */
    private void deleteClosedSession(long sessionLocalId) {
        getDbHelper().getWritableDatabase().delete("sessions", "session_local_id=? AND closed=1", new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Fetches one inbox message by its id. It returns null when the cursor is null, no row matches
     * or the mapper cannot build a message. The cursor is closed by hand in the finally block.
     */
    public InboxMessage getInboxMessage(String messageId) {
        String selectedQuery = "id = ? ";
        String[] selectedArgs = new String[]{String.valueOf(messageId)};
        Cursor cursor = getDbHelper().getWritableDatabase().query("fa_push_message", Tables.InboxMessageTable.COLUMNS, selectedQuery, selectedArgs, null, null, null);
        InboxMessage message = null;
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToNext()) {
                message = CursorMapper.inboxMessageFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Despite the parameter name, the argument is matched against detail_string. The name of the
     * first matching events row is returned, or null when none matches.
     */
    public String getEventName(String eventID) {
        String selection = "detail_string =  ? ";
        String[] params = new String[]{eventID};
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String eventName = null;
        try (Cursor cursor = db.query("events", Tables.EventTable.COLUMNS, selection, params, null, null, null, "1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    eventName = cursor.getString(cursor.getColumnIndex("name"));
                }
            }
        }
        return eventName;
    }

    /**
     * Synchronized on the store instance, it removes every stored attribute for all customers.
     */
    public synchronized void deleteAllAttributes() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        db.delete("user_attribute", null, null);
    }

    /**
     * Returns attributes oldest first by the time they were saved, capped at 450 rows. With 500
     * stored rows, only the 450 earliest come back and the newest 50 wait for a later call.
     */
    public List<Attribute> getUserAttributes() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        List<Attribute> attributes = new ArrayList<>();
        try (Cursor cursor = db.query("user_attribute", Tables.UserAttributeTable.COLUMNS, null, null, null, null, "attribute_added_time ASC", String.valueOf(450))) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Attribute att = new Attribute();
                    att.setId(cursor.getString(cursor.getColumnIndex("customer_id")));
                    att.setIdType(cursor.getString(cursor.getColumnIndex("customer_id_type")));
                    att.setKey(cursor.getString(cursor.getColumnIndex("attribute_key")));
                    att.setValue(cursor.getString(cursor.getColumnIndex("attribute_value")));
                    // The action and type columns hold the strings saveAttribute wrote through
                    // getActionValue and getType().name(), and are parsed back here.
                    att.setActionFromString(cursor.getString(cursor.getColumnIndex("action_type")));
                    att.setTypeFromString(cursor.getString(cursor.getColumnIndex("attribute_type")));
                    // This timestamp is the moment saveAttribute stored the row, taken from
                    // TimeUtils, not a time carried by the attribute itself.
                    att.setTimestamp(cursor.getLong(cursor.getColumnIndex("attribute_added_time")));
                    attributes.add(att);
                }
            }
        }
        return attributes;
    }

    /**
     * Deletes every row sharing the attribute's key, customer id and action, whatever its value.
     * saveAttribute uses it before storing a non-set operation, and deleteAttributes uses it for
     * each item.
     */
    private void deleteAttribute(Attribute attribute) {
        getDbHelper().getWritableDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ? and  action_type =  ?   ", new String[]{attribute.getKey(), attribute.getId(), attribute.getActionValue()});
    }

    /**
     * Walks the caller's cursor from its current position and skips rows the mapper returns as
     * null. The caller closes the cursor, and no rule trees are loaded here.
     */
    private List<Campaign> readCampaigns(Cursor cursor) {
        List<Campaign> campaignList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = CursorMapper.campaignFromCursor(cursor);
            if (campaign != null) {
                campaignList.add(campaign);
            }
        }
        return campaignList;
    }

    /**
     * Each row is handed to the Session constructor while the cursor sits on it. Unlike
     * readCampaigns, no row is skipped.
     */
    private List<Session> readSessions(Cursor cursor) {
        List<Session> sessionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            sessionList.add(new Session(cursor));
        }
        return sessionList;
    }

    /**
     * Reads the first triggers_confs row for the campaign identifier, then fills triggers,
     * geofencing areas and the unless group, each queried by the rule's getRuleId. It returns null
     * for a campaign without a rule row.
     */
    private CampaignRule loadCampaignRule(Campaign campaign) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        CampaignRule campaignRule = null;
        try (Cursor cursor = db.query("triggers_confs", Tables.TriggerConfTable.COLUMNS, "campaign_identifier = ?", new String[]{campaign.getIdentifier()}, null, null, null, "1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaignRule = CursorMapper.triggerConfFromCursor(cursor);
                    if (campaignRule != null) {
                        campaignRule.setTriggers(loadTriggers(campaign, campaignRule));
                        campaignRule.setGeofencingAreas(loadGeofencingAreas(campaignRule));
                        campaignRule.setUnlessGroup(loadUnlessGroup(campaignRule));
                    }
                } else {
                    Logger.debug(logTag, "Cannot retrieve trigger conf for campaign : " + campaign.getIdentifier());
                }
            }
        }
        return campaignRule;
    }

    /**
     * Loads the triggers whose parent is the rule id, then for each trigger its conditions, which
     * in turn load their events. The query count grows with the tree: two triggers with three
     * conditions each cost 1 + 2 + 6 queries here.
     */
    private List<Trigger> loadTriggers(Campaign campaign, CampaignRule campaignRule) {
        List<Trigger> triggers = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("triggers", Tables.TriggerTable.COLUMNS, "trigger_conf_identifier = ?", new String[]{String.valueOf(campaignRule.getRuleId())}, null, null, null)) {
            if (cursor != null) {
                triggers = readTriggers(cursor);
                for (Trigger trigger : triggers) {
                    trigger.setConditions(loadEventConfs(campaign, trigger));
                }
            }
        }
        return triggers;
    }

    /**
     * Loads the conditions of one trigger by its getTriggerId, then attaches each condition's
     * event through loadEvent.
     */
    private List<Condition> loadEventConfs(Campaign campaign, Trigger trigger) {
        List<Condition> conditions = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("event_conf", Tables.EventConfTable.COLUMNS, "trigger_identifier = ?", new String[]{String.valueOf(trigger.getTriggerId())}, null, null, null)) {
            if (cursor != null) {
                conditions = readEventConfigs(cursor);
                for (Condition condition : conditions) {
                    // The campaign is passed down only so loadEvent can hand it to
                    // setLocationChecker.
                    condition.setEvent(loadEvent(campaign, condition));
                }
            }
        }
        return conditions;
    }

    /**
     * Only the first unless_event row of the rule is used, and null comes back when there is none.
     * The group's events are then queried with its getGroupId.
     */
    private UnlessGroup loadUnlessGroup(CampaignRule campaignRule) {
        UnlessGroup unlessGroup = null;
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("unless_event", Tables.UnlessEventTable.COLUMNS, "trigger_conf_identifier = ?", new String[]{String.valueOf(campaignRule.getRuleId())}, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    unlessGroup = CursorMapper.unlessEventFromCursor(cursor);
                    unlessGroup.setEvents(loadUnlessEvents(unlessGroup));
                }
            }
        }
        return unlessGroup;
    }

    /**
     * event_conf_identifier holds either an event_conf row id or an unless_event row id, depending
     * on which insert wrote the event. The is_unless_event = 1 filter keeps only rows stored with
     * a negated flag.
     */
    private List<LogEvent> loadUnlessEvents(UnlessGroup unlessEventRule) {
        List<LogEvent> events = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("events", Tables.EventTable.COLUMNS, "event_conf_identifier = ? AND is_unless_event = ?", new String[]{String.valueOf(unlessEventRule
                .getGroupId()), String.valueOf(1)}, null, null, null)) {
            if (cursor != null) {
                events = readEvents(cursor);
            }
            // The list is returned from inside the try, and the cursor is closed after the value
            // is computed. An empty list comes back when the cursor is null or has no rows.
            return events;
        }
    }

    /**
     * Loads every geofencing area whose parent is the rule id, or an empty list when there are
     * none.
     */
    private List<GeofencingArea> loadGeofencingAreas(CampaignRule campaignRule) {
        List<GeofencingArea> geofencingAreas = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("geofencing_areas", Tables.GeofencingAreaTable.COLUMNS, "trigger_conf_identifier = ?", new String[]{String.valueOf(campaignRule.getRuleId())}, null, null, null)) {
            if (cursor != null) {
                geofencingAreas = readGeofencingAreas(cursor);
            }
            return geofencingAreas;
        }
    }

    /**
     * Returns the single non-negated event of a condition, matched by getConditionId with
     * is_unless_event = 0 and a limit of 1. When no row exists it logs and returns null.
     */
    private LogEvent loadEvent(Campaign campaign, Condition condition) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        LogEvent event = null;
        try (Cursor cursor = db.query("events", Tables.EventTable.COLUMNS, "event_conf_identifier = ? AND is_unless_event = ?", new String[]{String.valueOf(condition
                        .getConditionId()), String.valueOf(0)}, null, null, null, "1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    event = CursorMapper.eventFromCursor(cursor);
                    // Binds the event to its owning campaign through setLocationChecker before the
                    // event is returned.
                    event.setLocationChecker(campaign);
                } else {
                    Logger.debug(logTag, "Cannot retrieve event for event conf : " + condition.getConditionId());
                }
            }
            return event;
        }
    }

    /**
     * Unlike readCampaigns, a null from the mapper is added to the list as it is.
     */
    private List<GeofencingArea> readGeofencingAreas(Cursor cursor) {
        List<GeofencingArea> geofencingAreaList = new ArrayList<>();
        while (cursor.moveToNext()) {
            GeofencingArea geofencingArea = CursorMapper.geofenceAreaFromCursor(cursor);
            geofencingAreaList.add(geofencingArea);
        }
        return geofencingAreaList;
    }

    /**
     * Each trigger row is mapped and kept in cursor order. Its conditions are attached afterwards
     * by loadTriggers.
     */
    private List<Trigger> readTriggers(Cursor cursor) {
        List<Trigger> triggerList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Trigger trigger = CursorMapper.triggerFromCursor(cursor);
            triggerList.add(trigger);
        }
        return triggerList;
    }

    /**
     * Maps event_conf rows to Condition objects. Their events are attached afterwards by
     * loadEventConfs.
     */
    private List<Condition> readEventConfigs(Cursor cursor) {
        List<Condition> eventConfList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Condition condition = CursorMapper.eventConfFromCursor(cursor);
            eventConfList.add(condition);
        }
        return eventConfList;
    }

    /**
     * Maps events rows to LogEvent objects. loadUnlessEvents uses it for the negated events of a
     * group.
     */
    private List<LogEvent> readEvents(Cursor cursor) {
        List<LogEvent> logEventList = new ArrayList<>();
        while (cursor.moveToNext()) {
            LogEvent logEvent = CursorMapper.eventFromCursor(cursor);
            logEventList.add(logEvent);
        }
        return logEventList;
    }

    /**
     * Writes the root rule row, then its triggers, unless group and geofencing areas, each linked
     * to the new row id and tagged with the campaign identifier. When logic is null, boolean_logic
     * is left out of the insert and the column keeps whatever default the table gives it.
     */
    private void insertTriggerConfig(SQLiteDatabase db, CampaignRule campaignRule, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("campaign_identifier", campaignIdentifier);
        if (campaignRule.getLogic() != null) {
            values.put("boolean_logic", campaignRule.getLogic().getValue());
        }
        // Stored in every_time from isRepeatable.
        values.put("every_time", campaignRule.isRepeatable());
        long id = -1;
        try {
            // With CONFLICT_ROLLBACK a constraint clash throws, and the empty catch leaves id at
            // -1, so no child rows are written for this rule.
            id = db.insertWithOnConflict("triggers_confs", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
        }
        // A plain insert failure also yields -1, so children are written only under a rule row
        // that really exists.
        if (id != -1) {
            if (campaignRule.getTriggers() != null) {
                for (Trigger trigger : campaignRule.getTriggers()) {
                    insertTrigger(db, trigger, id, campaignIdentifier);
                }
            }
            UnlessGroup unlessEventRule = campaignRule.getUnlessGroup();
            if (unlessEventRule != null) {
                insertUnlessEvent(db, unlessEventRule, id, campaignIdentifier);
            }
            if (campaignRule.getGeofencingAreas() != null) {
                for (GeofencingArea geofencingArea : campaignRule.getGeofencingAreas()) {
                    insertGeofencingArea(db, geofencingArea, id, campaignIdentifier);
                }
            }
        }
    }

    /**
     * Stores an unless group under the rule row and then its events, which take the group's new
     * row id as event_conf_identifier. Nothing below it is written when the insert fails.
     */
    private void insertUnlessEvent(SQLiteDatabase db, UnlessGroup unlessEventRule, long campaignRuleRowID, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", campaignRuleRowID);
        values.put("campaign_identifier", campaignIdentifier);
        if (unlessEventRule.getLogic() != null) {
            values.put("boolean_logic", unlessEventRule.getLogic().getValue());
        }
        long id = db.insert("unless_event", null, values);
        if (id != -1) {
            if (unlessEventRule.getEvents() != null) {
                for (LogEvent logEvent : unlessEventRule.getEvents()) {
                    insertEvent(db, logEvent, id, campaignIdentifier);
                }
            }
        }
    }

    /**
     * One row per area, linked to the rule row. The insert result is ignored, so a failed area
     * leaves the rest of the tree in place.
     */
    private void insertGeofencingArea(SQLiteDatabase db, GeofencingArea geofencingArea, long campaignRuleRowID, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", campaignRuleRowID);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("area_id", geofencingArea.getAreaId());
        values.put("longitude", geofencingArea.getLongitude());
        values.put("latitude", geofencingArea.getLatitude());
        values.put("radius", geofencingArea.getRadius());
        db.insert("geofencing_areas", null, values);
    }

    /**
     * Stores one condition under its trigger row. Its count column starts from getValue, is later
     * changed by updateConditionCount and is zeroed by resetCampaignCounters. The event is written
     * only when the condition row was inserted.
     */
    private void insertEventConfig(SQLiteDatabase db, Condition condition, long triggerRowID, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_identifier", triggerRowID);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("identifier", condition.getIdentifier());
        values.put("threshold", condition.getThreshold());
        values.put("count", condition.getValue());
        // The condition must have an operator. getSymbol is called on it without a null check.
        values.put("operator", condition.getOperator().getSymbol());
        long id = db.insert("event_conf", null, values);
        if (id != -1) {
            if (condition.getEvent() != null) {
                insertEvent(db, condition.getEvent(), id, campaignIdentifier);
            }
        }
    }

    /**
     * Stores one trigger under the rule row, then each of its conditions with the trigger's new
     * row id as parent.
     */
    private void insertTrigger(SQLiteDatabase db, Trigger trigger, long campaignRuleRowID, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", campaignRuleRowID);
        values.put("campaign_identifier", campaignIdentifier);
        if (trigger.getLogic() != null) {
            values.put("boolean_logic", trigger.getLogic().getValue());
        }
        long id = db.insert("triggers", null, values);
        if (id != -1) {
            if (trigger.getConditions() != null) {
                for (Condition condition : trigger.getConditions()) {
                    insertEventConfig(db, condition, id, campaignIdentifier);
                }
            }
        }
    }

    /**
     * Writes one event under the given parent id, which is an event_conf row id or an unless_event
     * row id. The type is stored as the enum ordinal, so the order of that enum's constants fixes
     * the meaning of stored values.
     */
    private void insertEvent(SQLiteDatabase db, LogEvent logEvent, long eventConfID, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("event_conf_identifier", eventConfID);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("name", logEvent.getName());
        // loadEvent and loadUnlessEvents filter on this column, so it decides which loader returns
        // the event.
        values.put("is_unless_event", logEvent.isNegatedFlag());
        values.put("type", logEvent.getType().ordinal());
        values.put("detail_string", logEvent.getDetailString());
        values.put("detail_hash", logEvent.getDetailHash());
        values.put("unless_event_triggered", logEvent.isMatchedFlag());

        db.insert("events", null, values);
    }

    /**
     * Zeroes every condition count and every unless_event_triggered flag of the campaign while
     * keeping its rule rows. markCampaignViewed uses it so a repeating campaign starts counting
     * afresh.
     */
    private void resetCampaignCounters(Campaign campaign) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String[] params = new String[]{String.valueOf(campaign.getIdentifier())};
        ContentValues countValues = new ContentValues();
        countValues.put("count", 0);
        db.update("event_conf", countValues, "campaign_identifier=?", params);
        ContentValues eventValues = new ContentValues();
        eventValues.put("unless_event_triggered", 0);
        db.update("events", eventValues, "campaign_identifier=?", params);
    }

    /**
     * Marks the session closed and returns how many rows changed. deleteSession removes a session
     * row only after this.
     */
    public int closeSession(long sessionLocalId) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        return db.update("sessions", values, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Persists the matched flag of one event by its row id and returns the number of rows changed,
     * 0 when the id is unknown.
     */
    public int updateEvent(LogEvent logEvent) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unless_event_triggered", logEvent.isMatchedFlag());
        return db.update("events", values, "_id=?", new String[]{String.valueOf(logEvent.getEventId())});
    }

    /**
     * Writes the condition's current value into count by its row id. Counts written here survive
     * restarts until resetCampaignCounters zeroes them.
     */
    public int updateConditionCount(Condition condition) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("count", condition.getValue());
        return db.update("event_conf", values, "_id=?", new String[]{String.valueOf(condition.getConditionId())});
    }

    /**
     * Stores a new campaign with viewed, triggered and canceled all false, then its rule tree and
     * an inbox copy. It returns the new row id, or -1 when the campaign row could not be written.
     */
    public long insertCampaign(Campaign campaign) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getIdentifier());
        values.put("name", campaign.getName());
        // has_trigger is the column getActiveCampaigns filters on. getCampaignById and
        // deleteCampaign read the same flag through isEnabled to decide whether rules exist.
        values.put("has_trigger", campaign.isEnabled());
        // Dates are stored as epoch milliseconds so the range queries can compare them with the
        // current time.
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        // getTemplateCampaigns matches on this stored key.
        values.put("type", campaign.getType().getPrimaryKey());
        values.put("content", campaign.getContent());
        values.put("viewed", false);
        values.put("triggered", false);
        values.put("canceled", false);
        values.put("in_app_delay", campaign.getDelay());
        long id;
        try {
            // With CONFLICT_ROLLBACK the exception of a clash is caught and id becomes -1. Then
            // neither the rule tree nor the inbox message is stored, and the caller receives -1.
            id = db.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            Logger.debug(logTag, e.getLocalizedMessage());
            id = -1;
        }
        if (id != -1) {
            if (campaign.getTriggerConfig() != null) {
                // The rule tree is written with the same database handle. A failure inside it does
                // not remove the campaign row written above.
                insertTriggerConfig(db, campaign.getTriggerConfig(), campaign.getIdentifier());
            }
            InboxMessage inboxMessage = campaign.toDbModel();
            if (inboxMessage != null) {
                // The message id is the current time concatenated with the campaign identifier.
                // Inserting the same campaign again therefore gives a new message id rather than
                // reusing the old one.
                inboxMessage.setId(TimeUtils.currentTimeMillis() + campaign.getIdentifier());
                inboxMessage.setInApp(true);
                // The message is persisted through InboxManager, flagged as in-app.
                InboxManager.saveMessage(inboxMessage);
            }
        }
        return id;
    }

    /**
     * Returns the oldest unsent logs of one session in row order, at most maxCount. A maxCount of
     * 0 or less yields an empty list.
     */
    public List<LogEntry> getUnsentLogs(long sessionLocalId, int maxCount) {
        List<LogEntry> logs = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        // log_sent is bound as "0" to match rows that markLogSent has not yet set to 1.
        String[] params = new String[]{Integer.toString(0), String.valueOf(sessionLocalId)};
        try (Cursor cursor = db.query("logs", null, "log_sent=? AND session_local_id=?", params, null, null, "_id ASC")) {
            if (cursor != null) {
                // At most maxCount logs are returned. For example, maxCount 10 yields at most 10.
                for (int count = 0; count < maxCount && cursor.moveToNext(); count++) {
                    logs.add(LogEntry.CursorReader.fromCursor(cursor));
                }
            }
        }
        return logs;
    }

    /**
     * Selects unviewed campaigns whose start and end dates enclose now and whose has_trigger
     * equals the flag, newest row first. Rule trees are loaded only for the triggered set. For
     * example, with start 1000, end 2000 and now 1500 the row matches, while at now 2001 it does
     * not.
     */
    public List<Campaign> getActiveCampaigns(boolean withTriggers) {
        List<Campaign> campaigns = new ArrayList<>();
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String timeNow = Long.toString(new Date().getTime());
        String[] params = new String[]{timeNow, timeNow, withTriggers ? "1" : "0"};
        try (Cursor cursor = db.query("campaigns", Tables.CampaignTable.COLUMNS,
                "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?", params, null, null, "_id DESC")) {
            // With no cursor the empty list is returned directly, and the try still closes the
            // resource.
            if (cursor == null) {
                return campaigns;
            }
            campaigns = readCampaigns(cursor);
        }
        if (withTriggers) {
            for (Campaign campaign : campaigns) {
                campaign.setTriggerConfig(loadCampaignRule(campaign));
            }
        }
        return campaigns;
    }

    /**
     * Runs one update per id. Unknown ids change nothing, and an empty argument list does nothing.
     */
    public void updateInboxMessagesState(int state, String... messageIds) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", state);
        for (String messageId : messageIds) {
            db.update("fa_push_message", values, "id = ? ", new String[]{String.valueOf(messageId)});
        }
    }

    /**
     * Lets a caller that already holds an open database pass it in. A null argument falls back to
     * the helper's writable database, and isRead is stored as 1 or 0.
     */
    public void insertDataWallet(SQLiteDatabase database, String version, String policy, boolean isRead) {
        SQLiteDatabase db = database == null ? getDbHelper().getWritableDatabase() : database;
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1 : 0);
        db.insert("data_wallet", null, values);
    }

    /**
     * Set operations append a new row each time. Any other action first deletes rows with the same
     * key, customer id and action, so only the newest of those remains. Any Throwable, including a
     * constraint failure from insertOrThrow, is caught and logged rather than passed on.
     */
    public void saveAttribute(Attribute attribute) {
        try {
            Logger.debug("IN_APP_CAMPAIGN", "Save Attributes  : " + attribute);
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("customer_id", attribute.getId());
            values.put("customer_id_type", attribute.getIdType());
            // The value is stored as text via String.valueOf, and a null value stays SQL NULL.
            values.put("attribute_value", attribute.getValue() == null ? null : String.valueOf(attribute.getValue()));
            values.put("attribute_type", attribute.getType().name());
            values.put("attribute_key", attribute.getKey());
            values.put("action_type", attribute.getActionValue());
            values.put("attribute_added_time", TimeUtils.currentTimeMillis());
            if (!attribute.isSetOperation()) {
                deleteAttribute(attribute);
            }
            db.insertOrThrow("user_attribute", null, values);
        } catch (Throwable e) {
            Logger.error(logTag, "Cannot save duplicate attributes" + attribute);
        }
    }

    /**
     * Stores a message with its JSON form in data and the current time in added_time. When the
     * mapper returns null, data is left out. insertOrThrow passes a failed insert to the caller as
     * an exception.
     */
    public void insertInboxMessage(InboxMessage message, String type) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("type", type);
        JSONObject json = InboxJsonMapper.toJson(message);
        if (json != null) {
            values.put("data", json.toString());
        }
        values.put("added_time", TimeUtils.currentTimeMillis());
        // New messages start in state -1 until updateInboxMessagesState changes them.
        values.put("state", -1);
        db.insertOrThrow("fa_push_message", null, values);
    }

    /**
     * Sets log_sent to 1 by row id so getUnsentLogs skips this entry from then on.
     */
    public void markLogSent(LogEntry logEntry) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("log_sent", 1);
        db.update("logs", values, "_id=?", new String[]{String.valueOf(logEntry.getDatabaseId())});
    }

    /**
     * Removes every value stored for this key, customer id and action.
     */
    public void deleteAttribute(String key, String customerId, AttributeAction action) {
        getDbHelper().getWritableDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ? and  action_type =  ?   ", new String[]{key, customerId, action.getValue()});
    }

    /**
     * Also matches the value, so only that one value is removed while the other values for the
     * same key and action stay.
     */
    public void deleteAttributeValue(String key, String customerId, AttributeAction action, String value) {
        getDbHelper().getWritableDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ? and  attribute_value = ? and  action_type =  ?   ", new String[]{key, customerId, value, action.getValue()});
    }

    /**
     * Each attribute is deleted by key, customer id and action only. Its value is not used, so all
     * values of that combination go.
     */
    public void deleteAttributes(List<Attribute> attributes) {
        for (Attribute attribute : attributes) {
            deleteAttribute(attribute);
        }
    }

    /**
     * Runs one delete per id. Unknown ids remove nothing, and an empty argument list does nothing.
     */
    public void deleteInboxMessages(String... messageIds) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        for (String messageId : messageIds) {
            db.delete("fa_push_message", "id = ? ", new String[]{String.valueOf(messageId)});
        }
    }

    /**
     * Returns true when the row was inserted. The type is stored through toString, which
     * getGdprRequests compares against to rebuild it.
     */
    public boolean insertGdprRequest(GdprRequest request) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", request.getToken());
        values.put("type", request.getType().toString());
        values.put("date", request.getDate());
        values.put("identifier", request.getIdentifier());
        return db.insert("gdpr", null, values) != -1;
    }

    /**
     * Saving is left to Session.save, which receives the shared helper.
     */
    public boolean saveSession(Session session) {
        return session.save(getDbHelper());
    }

    /**
     * Fills the country code only on sessions that have none yet, and never overwrites an existing
     * code. It returns true when at least one row changed.
     */
    public boolean setCountryCode(String countryCode) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("countryCode", countryCode);
        return db.update("sessions", values, "countryCode IS NULL", null) != 0;
    }

    /**
     * Updates every data_wallet row but reports success only when exactly one row changed. An
     * empty table gives false, and so do two rows, even though both were updated.
     */
    public boolean updateDataWallet(String version, String policy) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        return db.update("data_wallet", values, null, null) == 1;
    }

    /**
     * Same rule as the two-argument form, with isRead also written as 1 or 0.
     */
    public boolean updateDataWallet(String version, String policy, boolean isRead) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1 : 0);
        return db.update("data_wallet", values, null, null) == 1;
    }

    /**
     * Writes the three state flags by the campaign's database row id and returns the number of
     * rows changed. A 0 tells markCampaignViewed that no row matched.
     */
    public int updateCampaignState(Campaign campaign) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("viewed", campaign.isViewed());
        values.put("triggered", campaign.isTriggered());
        values.put("canceled", campaign.isCanceled());
        return db.update("campaigns", values, "_id=?", new String[]{String.valueOf(campaign.getDatabaseId())});
    }

    /**
     * Returns the first session row with this local id, or null when there is none.
     */
    public Session getSession(long sessionLocalId) {
        Session session = null;
        try (Cursor cursor = getDbHelper().getWritableDatabase().query("sessions", null, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)}, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    session = new Session(cursor);
                }
            }
        }
        return session;
    }

    /**
     * Returns the stored inbox messages of one type.
     */
    public List<Message> getInboxMessages(String type) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String[] params = new String[]{String.valueOf(type)};
        List<Message> messages = new ArrayList<>();
        // Ordered oldest first. Rows the mapper cannot turn into an InboxMessage are skipped.
        try (Cursor cursor = db.query("fa_push_message", Tables.InboxMessageTable.COLUMNS, "type = ? ", params, null, null, "added_time ASC", null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    InboxMessage message = CursorMapper.inboxMessageFromCursor(cursor);
                    if (message != null) {
                        messages.add(message);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Stores the server session id and the time it was set, which moves the session from
     * getPendingSessions to getSentSessions. A null session is ignored, and a null id is only
     * logged.
     */
    public void updateSessionId(Session session) {
        if (session != null) {
            String sessionId = session.getSessionId();
            if (sessionId != null) {
                SQLiteDatabase db = getDbHelper().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("session_id", sessionId);
                values.put("id_date", new Date().getTime());
                db.update("sessions", values, "session_local_id=?", new String[]{String.valueOf(session.getSessionLocalId())});
            } else {
                Logger.debug(logTag, "Cannot set the session id to the following Session : " + session.toString());
            }
        }
    }

    /**
     * Removes every row for the key and customer id, across all actions and values.
     */
    public void deleteAttributesByKey(String key, String customerId) {
        getDbHelper().getWritableDatabase().delete("user_attribute", "attribute_key = ? and  customer_id = ?   ", new String[]{key, customerId});
    }

    /**
     * Deletes by token and returns true when at least one row was removed.
     */
    public boolean deleteGdprRequest(GdprRequest request) {
        return getDbHelper().getWritableDatabase().delete("gdpr", "token=?", new String[]{String.valueOf(request.getToken())}) != 0;
    }

    /**
     * Returns the version of the first data_wallet row. It is null when the table is empty, the
     * column is absent or the stored value is NULL.
     */
    public String getDataWalletVersion() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String[] columns = new String[]{"version"};
        String version = null;
        try (Cursor cursor = db.query("data_wallet", columns, null, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(columns[0]);
                    if (columnIndex != -1) {
                        version = cursor.getString(columnIndex);
                    }
                }
            }
        }
        return version;
    }

    /**
     * Returns all logs of the session in row order, sent or not, with no limit.
     */
    public List<LogEntry> getLogs(long sessionLocalId) {
        List<LogEntry> logs = new ArrayList<>();
        try (Cursor cursor = getDbHelper().getWritableDatabase().query("logs", null, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)}, null, null, "_id ASC")) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    logs.add(LogEntry.CursorReader.fromCursor(cursor));
                }
            }
        }
        return logs;
    }

    /**
     * A time-based campaign stays eligible: viewed and triggered are set back to false and its
     * condition counters are zeroed. Any other campaign is marked viewed, which the active and
     * template queries then exclude. Counters are reset only when the state update matched a row.
     */
    public void markCampaignViewed(Campaign campaign) {
        if (campaign.isTimeBased()) {
            campaign.setViewed(false);
            campaign.setTriggered(false);
            if (updateCampaignState(campaign) != 0) {
                Logger.debug(logTag, "Every time Campaign " + campaign.getIdentifier() + " reset");
                resetCampaignCounters(campaign);
                return;
            }
            Logger.warn(logTag, "Every time Campaign " + campaign.getIdentifier() + " cannot be reset");
        } else {
            campaign.setViewed(true);
            if (updateCampaignState(campaign) != 0) {
                Logger.debug(logTag, "Campaign " + campaign.getIdentifier() + " mark as viewed");
                return;
            }
            Logger.warn(logTag, "Campaign " + campaign.getIdentifier() + " cannot be marked as viewed");
        }
    }

    /**
     * The closed session row is deleted first, then all its logs. If the session was never closed,
     * its row stays but its logs are still removed.
     */
    public void deleteSession(Session session) {
        deleteClosedSession(session.getSessionLocalId());
        deleteLogs(session.getSessionLocalId());
    }

    /**
     * Looks up one campaign by row id and returns null when no row matches. The rule tree is
     * attached only when the campaign is enabled.
     */
    public Campaign getCampaignById(long campaignRowId) {
        SQLiteDatabase readableDb = getDbHelper().getReadableDatabase();
        Campaign campaign = null;
        try (Cursor cursor = readableDb.query("campaigns", Tables.CampaignTable.COLUMNS, "_id == ?", new String[]{Long.toString(campaignRowId)}, null, null, "_id DESC", "1")) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaign = CursorMapper.campaignFromCursor(cursor);
                    if (campaign != null && campaign.isEnabled()) {
                        campaign.setTriggerConfig(loadCampaignRule(campaign));
                    }
                }
            }
        }
        return campaign;
    }

    /**
     * Rebuilds every stored GDPR request. A type equal to ACCESS_DATA's string becomes
     * ACCESS_DATA, and any other value becomes DELETE_DATA.
     */
    public List<GdprRequest> getGdprRequests() {
        List<GdprRequest> requests = new ArrayList<>();
        try (Cursor cursor = getDbHelper().getWritableDatabase().query("gdpr", null, null, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String token = cursor.getString(cursor.getColumnIndex("token"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                    requests.add(new GdprRequest(identifier, date, token,
                            type.equals(GdprRequest.Type.ACCESS_DATA.toString()) ? GdprRequest.Type.ACCESS_DATA : GdprRequest.Type.DELETE_DATA));
                }
            }
        }
        return requests;
    }

    /**
     * Deletes the campaign rows with this identifier and returns false when none existed. Its rule
     * rows are removed only when the passed object reports isEnabled, and that removal does not
     * affect the returned value.
     */
    public boolean deleteCampaign(Campaign campaign) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        boolean deleted = true;
        if (db.delete("campaigns", "identifier=?", new String[]{String.valueOf(campaign.getIdentifier())}) == 0) {
            deleted = false;
        }
        if (campaign.isEnabled()) {
            deleteCampaignRules(campaign);
        }
        return deleted;
    }
}
