/*
 * Converts the current row of an Android Cursor into the SDK's campaign, rule, trigger, geofence,
 * condition, event and inbox objects, with one static method per type. Each method reads its
 * columns by name, so the caller must pass a cursor already positioned on a row whose projection
 * holds those names, such as the lists in Tables. Integer flag columns become booleans by testing
 * for a value above zero. The two methods that parse stored JSON, for campaigns and inbox
 * messages, return null instead of throwing when that parsing fails; the others always return a
 * new object.
 */
package com.dorbevex.android.internal.database;

import android.database.Cursor;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.filter.InboxMessage;
import com.dorbevex.android.internal.session.LogEntry;
import com.dorbevex.android.internal.campaign.Campaign;
import com.dorbevex.android.internal.campaign.rules.CampaignRule;
import com.dorbevex.android.internal.campaign.rules.ComparisonOperator;
import com.dorbevex.android.internal.campaign.rules.Condition;
import com.dorbevex.android.internal.campaign.rules.GeofencingArea;
import com.dorbevex.android.internal.campaign.rules.LogEvent;
import com.dorbevex.android.internal.campaign.rules.LogicOperator;
import com.dorbevex.android.internal.campaign.rules.Trigger;
import com.dorbevex.android.internal.campaign.rules.UnlessGroup;
import com.dorbevex.android.internal.network.InboxJsonMapper;
import com.dorbevex.android.internal.utils.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CursorMapper {

    /**
     * Warnings from this class are tagged with the public SDK class name, not this class's own
     * name.
     */
    private static final String logTag = DorbeVex.class.getName();

    /**
     * Builds the campaign from its stored type and JSON content first, then copies the row's
     * remaining columns onto the object it returns.
     */
    static Campaign campaignFromCursor(Cursor cursor) {
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        try {
            Campaign campaign = Campaign.create(identifier, type, new JSONObject(content));
            // A null from Campaign.create is passed straight to the caller, and none of the
            // columns below are read.
            if (campaign == null) {
                return null;
            }
            campaign.setDatabaseId(cursor.getInt(cursor.getColumnIndex("_id")));
            // has_trigger feeds the enabled flag; for it and for viewed, triggered and canceled,
            // any stored value above zero reads as true, not only 1.
            campaign.setEnabled(cursor.getInt(cursor.getColumnIndex("has_trigger")) > 0);
            campaign.setName(cursor.getString(cursor.getColumnIndex("name")));
            // Start and end dates are stored as epoch milliseconds and wrapped directly in Date.
            campaign.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("start_date"))));
            campaign.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("end_date"))));
            campaign.setViewed(cursor.getInt(cursor.getColumnIndex("viewed")) > 0);
            campaign.setTriggered(cursor.getInt(cursor.getColumnIndex("triggered")) > 0);
            campaign.setCanceled(cursor.getInt(cursor.getColumnIndex("canceled")) > 0);
            campaign.setDelay(cursor.getInt(cursor.getColumnIndex("in_app_delay")));

            return campaign;
        } catch (JSONException e) {
            Logger.logWarning(logTag, "Unable to getCampaign");
            return null;
        }
    }

    /**
     * Reads only the rule's header: its row id, the logic operator stored as text, and the
     * every-time flag.
     */
    static CampaignRule triggerConfFromCursor(Cursor cursor) {
        CampaignRule campaignRule = new CampaignRule();

        campaignRule.setRuleId(cursor.getInt(cursor.getColumnIndex("_id")));
        campaignRule.setLogic(LogicOperator.fromValue(
                cursor.getString(cursor.getColumnIndex("boolean_logic"))
        ));
        campaignRule.setEveryTime(cursor.getInt(cursor.getColumnIndex("every_time")) > 0);

        return campaignRule;
    }

    static Trigger triggerFromCursor(Cursor cursor) {
        Trigger trigger = new Trigger();

        trigger.setTriggerId(cursor.getInt(cursor.getColumnIndex("_id")));
        trigger.setLogic(LogicOperator.fromValue(
                cursor.getString(cursor.getColumnIndex("boolean_logic"))
        ));

        return trigger;
    }

    /**
     * latitude and longitude are REAL columns but are read with getFloat, so they come back at
     * float precision.
     */
    static GeofencingArea geofenceAreaFromCursor(Cursor cursor) {
        GeofencingArea geofencingArea = new GeofencingArea();
        geofencingArea.setTimestamp(cursor.getInt(cursor.getColumnIndex("_id")));
        geofencingArea.setAreaId(cursor.getString(cursor.getColumnIndex("area_id")));
        geofencingArea.setLongitude(cursor.getFloat(cursor.getColumnIndex("longitude")));
        geofencingArea.setLatitude(cursor.getFloat(cursor.getColumnIndex("latitude")));
        geofencingArea.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
        return geofencingArea;
    }

    static UnlessGroup unlessEventFromCursor(Cursor cursor) {
        UnlessGroup unlessGroup = new UnlessGroup();

        unlessGroup.setGroupId(cursor.getInt(cursor.getColumnIndex("_id")));
        unlessGroup.setLogic(LogicOperator.fromValue(cursor.getString(cursor.getColumnIndex("boolean_logic"))));

        return unlessGroup;
    }

    /**
     * The count column becomes the condition's value, and operator is stored as a symbol string
     * that ComparisonOperator.fromSymbol turns back into an operator.
     */
    static Condition eventConfFromCursor(Cursor cursor) {
        Condition condition = new Condition();

        condition.setConditionId(cursor.getInt(cursor.getColumnIndex("_id")));
        condition.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        condition.setThreshold(cursor.getInt(cursor.getColumnIndex("threshold")));
        condition.setValue(cursor.getInt(cursor.getColumnIndex("count")));
        condition.setOperator(ComparisonOperator.fromSymbol(cursor.getString(cursor.getColumnIndex("operator"))));

        return condition;
    }

    /**
     * The log type is stored as an ordinal integer and mapped back with fromOrdinal, so stored
     * rows depend on the enum's declaration order; is_unless_event sets negated and
     * unless_event_triggered sets matched.
     */
    static LogEvent eventFromCursor(Cursor cursor) {
        LogEvent logEvent = new LogEvent();
        logEvent.setEventId(cursor.getInt(cursor.getColumnIndex("_id")));
        logEvent.setName(cursor.getString(cursor.getColumnIndex("name")));
        logEvent.setNegated(cursor.getInt(cursor.getColumnIndex("is_unless_event")) > 0);
        logEvent.setType(LogEntry.LogType.fromOrdinal(cursor.getInt(cursor.getColumnIndex("type"))));
        logEvent.setDetailString(cursor.getString(cursor.getColumnIndex("detail_string")));
        logEvent.setDetailHash(cursor.getString(cursor.getColumnIndex("detail_hash")));
        logEvent.setMatched(cursor.getInt(cursor.getColumnIndex("unless_event_triggered")) > 0);
        return logEvent;
    }

    /**
     * added_time is a TEXT column read with getLong, which relies on SQLite converting numeric
     * text. A state of 0 means read, and the stored id becomes the message's id. Any failure
     * returns null.
     */
    static InboxMessage inboxMessageFromCursor(Cursor cursor) {
        String data = cursor.getString(cursor.getColumnIndex("data"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        long date = cursor.getLong(cursor.getColumnIndex("added_time"));
        boolean isRead = (0 == cursor.getLong(cursor.getColumnIndex("state")));
        InboxMessage inboxMessage = null;
        try {
            // The row's date, id and read state are applied only when the parser returns a
            // message; a null from the parser stays null.
            inboxMessage = InboxJsonMapper.parseInboxItem(new JSONObject(data));
            if (inboxMessage != null) {
                inboxMessage.setDate(new Date(date));
                inboxMessage.setId(id);
                inboxMessage.setRead(isRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
            inboxMessage = null;
        }
        return inboxMessage;
    }
}
