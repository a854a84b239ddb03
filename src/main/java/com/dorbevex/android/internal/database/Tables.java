/*
 * Holds the column-name arrays used as query projections for the SDK's tables, with names matching
 * the CREATE TABLE statements in DatabaseHelper; each nested holder implements BaseColumns so it
 * can refer to _ID.
 */
package com.dorbevex.android.internal.database;

import android.provider.BaseColumns;

public class Tables {

    /**
     * user_attribute has no _id column, so _ID is left out; the order differs from the table
     * definition, which has no effect because CursorMapper finds columns by name.
     */
    abstract static class UserAttributeTable implements BaseColumns {
        public static final String[] COLUMNS = {
                "customer_id",
                "customer_id_type",
                "attribute_key",
                "attribute_value",
                "attribute_type",
                "action_type",
                "attribute_added_time",
        };
    }

    /**
     * fa_push_message is keyed by id rather than _id, so _ID is absent here too; the list covers
     * every column inboxMessageFromCursor reads.
     */
    abstract static class InboxMessageTable implements BaseColumns {
        public static final String[] COLUMNS = {
                "id",
                "type",
                "data",
                "added_time",
                "state"
        };
    }

    /**
     * Lists every column of the campaigns table, which covers all that campaignFromCursor reads.
     */
    abstract static class CampaignTable implements BaseColumns {
        public static final String[] COLUMNS = {
                _ID,
                "identifier",
                "has_trigger",
                "name",
                "start_date",
                "end_date",
                "type",
                "content",
                "viewed",
                "triggered",
                "canceled",
                "in_app_delay",
        };
    }

    abstract static class TriggerConfTable implements BaseColumns {
        public static final String[] COLUMNS = {
                _ID,
                "campaign_identifier",
                "every_time",
                "boolean_logic",
        };
    }

    abstract static class TriggerTable implements BaseColumns {
        public static final String[] COLUMNS = {
                _ID,
                "trigger_conf_identifier",
                "campaign_identifier",
                "boolean_logic",
                "app_launch_count",
        };
    }

    /**
     * Lists all four unless_event columns; unlessEventFromCursor reads only _id and boolean_logic.
     */
    abstract static class UnlessEventTable implements BaseColumns {
        public static final String[] COLUMNS = {
                _ID,
                "trigger_conf_identifier",
                "campaign_identifier",
                "boolean_logic",

        };
    }

    abstract static class EventConfTable implements BaseColumns {
        public static final String[] COLUMNS = {_ID,
                "trigger_identifier",
                "campaign_identifier",
                "identifier",
                "threshold",
                "count",
                "operator"
        };
    }

    /**
     * Includes each column that eventFromCursor reads, plus the two link columns to the event conf
     * and the campaign.
     */
    abstract static class EventTable implements BaseColumns {
        public static final String[] COLUMNS = {
                _ID,
                "event_conf_identifier",
                "campaign_identifier",
                "name",
                "is_unless_event",
                "type",
                "detail_string",
                "detail_hash",
                "unless_event_triggered",
        };
    }

    /**
     * Covers the area columns that geofenceAreaFromCursor reads, plus the links to the trigger
     * conf and the campaign.
     */
    abstract static class GeofencingAreaTable implements BaseColumns {
        public static final String[] COLUMNS = {
                BaseColumns._ID,
                "trigger_conf_identifier",
                "campaign_identifier",
                "area_id",
                "latitude",
                "longitude",
                "radius",
        };
    }
}
