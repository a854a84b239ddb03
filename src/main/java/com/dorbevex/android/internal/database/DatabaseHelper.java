/*
 * Owns the SDK's SQLite database, named "faagent", and builds its schema in numbered steps: a full
 * table set at version 11, a data wallet table at 12, a gdpr table at 13 and, at 14, a migration
 * that adds session metadata columns and a byte size column for logs. Both onCreate and onUpgrade
 * go through upgradeSchema, which runs every step whose version is above the old version and at or
 * below the new one, so a fresh install replays all of them in order. The nested Migrator holds
 * the version 14 work, which rewrites existing log rows and estimates their sizes.
 */
package com.dorbevex.android.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;

import com.talmetec.privacy.PrivacyConfig;
import com.dorbevex.android.internal.ConfigLoader;
import com.dorbevex.android.internal.utils.DateFormatter;
import com.dorbevex.android.internal.utils.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag used by Migrator when the package lookup fails.
     */
    private static final String TAG = "b";

    private final Context context;

    /**
     * The schema version this helper was built for; onCreate uses it as the target version, since
     * onCreate receives none.
     */
    private final int version;

    /**
     * Defaults to version 14, the highest step upgradeSchema knows, so a default helper runs the
     * whole chain.
     */
    protected DatabaseHelper(Context applicationContext) {
        this(applicationContext, 14);
    }

    protected DatabaseHelper(Context applicationContext, int version) {
        super(applicationContext, "faagent", null, version);
        this.version = version;
        this.context = applicationContext;
    }

    /**
     * Drops each table of the version 11 set before recreating it, so running this step on an
     * existing database discards every row in those tables; data_wallet and gdpr, added by later
     * steps, are not dropped here.
     */
    private void createTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sessions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS logs");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS campaigns");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS triggers_confs");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS unless_event");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS triggers");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS event_conf");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS events");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS user_attribute");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS fa_push_message");
        sqLiteDatabase.execSQL("CREATE TABLE sessions(_id INTEGER PRIMARY KEY , session_local_id INTEGER , session_id TEXT , start_date INTEGER NOT NULL , id_date INTEGER , closed INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE logs(_id INTEGER PRIMARY KEY , session_local_id INTEGER NOT NULL , log_type INTEGER NOT NULL , log_details TEXT , log_name TEXT NOT NULL , log_user_id TEXT , log_date INTEGER NOT NULL , log_sent INTEGER NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE campaigns(_id INTEGER PRIMARY KEY , identifier TEXT UNIQUE ON CONFLICT FAIL , has_trigger INTEGER , name TEXT , start_date INTEGER , end_date INTEGER , type TEXT , content TEXT , viewed INTEGER NOT NULL , triggered INTEGER NOT NULL , canceled INTEGER NOT NULL , in_app_delay INTEGER NOT NULL);");
        sqLiteDatabase.execSQL("CREATE TABLE triggers_confs(_id INTEGER PRIMARY KEY , campaign_identifier TEXT UNIQUE ON CONFLICT FAIL , every_time INTEGER , boolean_logic TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE unless_event(_id INTEGER PRIMARY KEY , trigger_conf_identifier INTEGER UNIQUE ON CONFLICT FAIL , campaign_identifier TEXT , boolean_logic TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE triggers(_id INTEGER PRIMARY KEY , trigger_conf_identifier TEXT , campaign_identifier TEXT , boolean_logic TEXT , app_launch_count INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE event_conf(_id INTEGER PRIMARY KEY , trigger_identifier TEXT , campaign_identifier TEXT , identifier TEXT , threshold INTEGER , count INTEGER , operator TEXT);");
        sqLiteDatabase.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY , event_conf_identifier TEXT , campaign_identifier TEXT , name TEXT , is_unless_event INTEGER , type INTEGER , detail_string TEXT , detail_hash TEXT , unless_event_triggered INTEGER);");
        sqLiteDatabase.execSQL("CREATE TABLE geofencing_areas(_id INTEGER PRIMARY KEY , trigger_conf_identifier TEXT , campaign_identifier TEXT , area_id TEXT , latitude REAL , longitude REAL , radius INTEGER);");
        // user_attribute has no _id column; its primary key spans customer, key, value and action
        // type, so one key may be stored once for each distinct value and action.
        sqLiteDatabase.execSQL("CREATE TABLE user_attribute(customer_id TEXT , customer_id_type TEXT , attribute_key TEXT , attribute_value TEXT , attribute_type TEXT , attribute_added_time INTEGER , action_type TEXT ,  PRIMARY KEY ( customer_id , attribute_key , attribute_value , action_type) );");
        // fa_push_message is keyed by its text id, and added_time is declared TEXT even though
        // CursorMapper reads it with getLong.
        sqLiteDatabase.execSQL("CREATE TABLE fa_push_message(id TEXT , type TEXT , data TEXT , state INTEGER , added_time TEXT ,  PRIMARY KEY ( id) );");

    }

    /**
     * Each block runs when its version falls after oldVersion and at or before newVersion; for
     * example, an upgrade from 12 to 14 runs only createGdprTable and then Migrator, while
     * onCreate's range from 0 to 14 runs all four. The blocks must stay in ascending order because
     * later steps alter tables that earlier steps create.
     */
    private void upgradeSchema(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Any upgrade from below 11 goes through this drop-and-recreate, so rows stored under
        // those versions are not carried forward.
        if ((oldVersion < 11) && (newVersion >= 11)) {
            createTables(sqLiteDatabase);
        }

        if ((oldVersion < 12) && (newVersion >= 12)) {
            createDataWallet(sqLiteDatabase);
        }

        if ((oldVersion < 13) && (newVersion >= 13)) {
            createGdprTable(sqLiteDatabase);
        }

        if ((oldVersion < 14) && (newVersion >= 14)) {
            // SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so an exception
            // in the migration rolls back the whole schema change.
            new Migrator(context).migrate(sqLiteDatabase);
        }
    }

    /**
     * Creates the table without IF NOT EXISTS, so it depends on upgradeSchema running this step
     * once per database. It then stores the loaded privacy config using the database handed in,
     * passing its version, its string form and a flag that is true when its version equals
     * PrivacyConfig.DEFAULT's version.
     */
    private void createDataWallet(SQLiteDatabase sqLiteDatabase) {
        // The CHECK constraint limits isRead to 0 or 1.
        String CREATE_DATA_WALLET_TABLE = "CREATE TABLE data_wallet" + "(version TEXT PRIMARY KEY NOT NULL , policy TEXT NOT NULL , isRead INTEGER NOT NULL CHECK (isRead IN (0,1)));";
        sqLiteDatabase.execSQL(CREATE_DATA_WALLET_TABLE);
        PrivacyConfig privacyConfig = ConfigLoader.load();

        CampaignStore.getInstance().insertDataWallet(sqLiteDatabase, privacyConfig.getVersion(), privacyConfig.toString(), privacyConfig.getVersion().equals(PrivacyConfig.DEFAULT.getVersion()));
    }

    /**
     * Uses IF NOT EXISTS, so running it against a database that already has a gdpr table leaves
     * that table as it is.
     */
    private void createGdprTable(SQLiteDatabase sqLiteDatabase) {
        String createQuery = "CREATE TABLE IF NOT EXISTS gdpr " +
                "( token TEXT PRIMARY KEY NOT NULL , type TEXT NOT NULL , date TEXT NOT NULL , identifier TEXT);";
        sqLiteDatabase.execSQL(createQuery);

    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate has no old version, so 0 is passed to run every step up to the version this
        // helper was built for.
        upgradeSchema(sqLiteDatabase, 0, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        upgradeSchema(sqLiteDatabase, oldVersion, newVersion);
    }

    /**
     * Carries out the version 14 data migration; it keeps a Context for the package, resource and
     * locale lookups that fill the new session columns.
     */
    public static class Migrator {
        private final Context context;

        public Migrator(Context context) {
            this.context = context;
        }

        /**
         * Estimates a JSON value's stored size recursively: for an object, each key's character
         * length plus its value's estimate; for an array, the sum of its elements; for anything
         * else, the byte length of its string form in the platform default charset; null counts as
         * 0. Example: {"a":"xy","b":[1,22]} gives 1+2 for "a" and 1+(1+2) for "b", 7 in all.
         * Entries whose get throws are skipped.
         */
        private long estimateByteSize(Object object) {
            int size = 0;
            if (object != null) {
                if (object instanceof JSONObject) {
                    JSONObject json = (JSONObject) object;
                    for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        try {
                            size = (int) (size + (key.length() + estimateByteSize(json.get(key))));
                        } catch (JSONException ignored) {
                        }
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray json = (JSONArray) object;
                    int length = json.length();
                    for (int j = 0; j < length; ++j) {
                        try {
                            size = (int) (size + estimateByteSize(json.get(j)));
                        } catch (JSONException ignored) {
                        }
                    }
                } else {
                    size = String.valueOf(object).getBytes().length;
                }
            }
            return size;
        }

        /**
         * Turns an older details container holding TYPE and DETAILS into a plain details object.
         * TYPE "STRING", after trimming, wraps the DETAILS value as the only entry of a new
         * object, and "JSON" returns the DETAILS value itself as the object. A null container, a
         * missing or unrecognized TYPE, or absent DETAILS all yield an empty object, so the result
         * is never null.
         */
        private JSONObject normalizeDetails(JSONObject previousVersionDetailsContainer) {
            JSONObject corrected = new JSONObject();
            if (previousVersionDetailsContainer != null) {
                String type = previousVersionDetailsContainer.optString("TYPE");
                // optString returns an empty string when TYPE is missing, so a missing type goes
                // straight to the empty result.
                if (!("".equals(type))) {
                    Object details = previousVersionDetailsContainer.opt("DETAILS");
                    if ("STRING".equals(type.trim())) {
                        if (details != null) {
                            try {
                                corrected = new JSONObject().put("", details);
                            } catch (JSONException ignored) {
                            }
                        }
                    } else if ("JSON".equals(type.trim())) {
                        if (details != null) {
                            corrected = (JSONObject) details;
                        }
                    }
                }
            }
            return corrected;
        }

        /**
         * Computes a size for each log row and writes it to byte_size, which migrate adds just
         * before this call. The size is the digit count of log_type, plus the length of log_date
         * as DateFormatter formats it (0 when it returns null), plus the log_name length, plus
         * estimateByteSize of the parsed log_details, plus the log_user_id length (0 when null).
         * Example: type 2, name "open", details {"a":"xy"} and no user id give 1 + dateLength + 4
         * + 3 + 0.
         */
        private void updateLogByteSizes(SQLiteDatabase sqLiteDatabase) {
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM logs", null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        long typeLength = String.valueOf(cursor.getLong(cursor.getColumnIndex("log_type"))).length();
                        long dateLength;
                        long logDateAsLong = cursor.getLong(cursor.getColumnIndex("log_date"));
                        String formattedDate = DateFormatter.format(new Date(logDateAsLong));
                        if (formattedDate != null) {
                            dateLength = formattedDate.length();
                        } else {
                            dateLength = 0;
                        }
                        // log_name is NOT NULL in the schema, so its length is taken without a
                        // null check.
                        long nameLength = cursor.getString(cursor.getColumnIndex("log_name")).length();
                        long detailsLength = 0;

                        // Details that fail to parse add 0 instead of stopping the migration;
                        // normalizeLogDetails runs first and writes each row's details as a JSON
                        // object, so they normally parse here.
                        try {
                            String jsonStr = cursor.getString(cursor.getColumnIndex("log_details"));
                            JSONObject details = new JSONObject(jsonStr);
                            detailsLength = estimateByteSize(details);
                        } catch (JSONException ignored) {
                        }

                        String uid = cursor.getString(cursor.getColumnIndex("log_user_id"));
                        int uidLength = 0;
                        if (uid != null) {
                            uidLength = uid.length();
                        }

                        long logEntrySize = typeLength + dateLength + nameLength + detailsLength + uidLength;

                        // Each row is updated by its _id while the cursor over the same table is
                        // still open.
                        String updateSize = "UPDATE logs SET byte_size = " + logEntrySize + " WHERE _id = " + id + ";";
                        sqLiteDatabase.execSQL(updateSize);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Rewrites log_details in every row of logs through normalizeDetails. Text that fails to
         * parse, null included, is treated as a null container and becomes an empty object, as
         * does any object without a TYPE entry.
         */
        private void normalizeLogDetails(SQLiteDatabase sqLiteDatabase) {
            Cursor cursor = sqLiteDatabase.query(
                    "logs",
                    new String[] { BaseColumns._ID, "log_details" },
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        String jsonStr = cursor.getString(cursor.getColumnIndex("log_details"));
                        JSONObject details;
                        try {
                            details = new JSONObject(jsonStr);
                        } catch (Exception ignored) {
                            details = null;
                        }
                        details = normalizeDetails(details);
                        ContentValues values = new ContentValues(1);
                        values.put("log_details", details.toString());
                        sqLiteDatabase.update("logs", values, "_id=?", new String[] { String.valueOf(id) });
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Looks up the app's package info, adds eleven metadata columns to sessions and fills them
         * in for every existing row with the device's current values.
         */
        private void addSessionColumns(SQLiteDatabase sqLiteDatabase) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logError(TAG, "cannot load version name", e);
            }

            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN appVersion TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN sessionTimeOut INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN buildNumber INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN osVersion TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN languageCode TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN countryCode TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneOffset INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneName TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN sdkVersion TEXT;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN mobileCountryCode INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE sessions ADD COLUMN mobileNetworkCode INTEGER;");

            // The UPDATE has no WHERE clause, so every existing session gets the same values:
            // timeout 120, the locale from the single locale before Android N and the first entry
            // of the locale list from N on, a null countryCode, and the zone offset in seconds,
            // e.g. UTC+2 gives 7200000 / 1000 = 7200.
            sqLiteDatabase.execSQL("UPDATE sessions SET appVersion =?, sessionTimeOut=?, buildNumber=?, osVersion=?, languageCode=?, countryCode=?, timeZoneOffset=?, timeZoneName=?, sdkVersion=?, mobileCountryCode=?, mobileNetworkCode=?",
                    new Object[]{
                            packageInfo != null ? packageInfo.versionName : null,
                            120,
                            packageInfo != null ? packageInfo.versionCode : null,
                            Build.VERSION.RELEASE,
                            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? context.getResources().getConfiguration().locale : context.getResources().getConfiguration().getLocales().get(0)).toString(),
                            null,
                            TimeZone.getDefault().getOffset(new Date().getTime()) / 1000,
                            TimeZone.getDefault().getID(),
                            "6.1.1",
                            context.getResources().getConfiguration().mcc,
                            context.getResources().getConfiguration().mnc
                    });
        }

        /**
         * Session columns come first; details are normalized before their sizes are measured, so
         * byte_size reflects the rewritten text; and the byte_size column must exist before
         * updateLogByteSizes writes to it.
         */
        public void migrate(SQLiteDatabase sqLiteDatabase) {
            addSessionColumns(sqLiteDatabase);
            normalizeLogDetails(sqLiteDatabase);
            sqLiteDatabase.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");
            updateLogByteSizes(sqLiteDatabase);
        }
    }
}
