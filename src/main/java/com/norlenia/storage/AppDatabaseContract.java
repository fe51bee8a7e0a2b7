/*
 * Names the SQLite tables and columns used by the app's storage layer, with one nested class per
 * table, so that SQL strings and queries share one spelling. Each nested class is abstract and
 * holds only constants. Through BaseColumns each one also inherits the _ID and _COUNT names.
 * DatabaseHelper builds ALTER TABLE statements from some of these constants, so renaming one
 * changes the SQL that an upgrade runs against tables already on devices under the old name.
 */
package com.norlenia.storage;

import android.provider.BaseColumns;

public class AppDatabaseContract {

    /**
     * Profile of the local user; the gender column was added by the upgrade to version 9 as
     * INTEGER DEFAULT 0, so rows that already existed read 0.
     */
    public static abstract class User implements BaseColumns {
        public static final String TABLE_NAME = "user";
        public static final String COLUMN_NAME_PHONE = "phone_number";
        public static final String COLUMN_NAME_IS_VERIFIFED = "is_verified";
        public static final String COLUMN_NAME_AVATAR_IMAGE = "avatar_image";
        public static final String COLUMN_NAME_EMAIL = "email_id";
        public static final String COLUMN_NAME_FIRST_NAME = "first_name";
        public static final String COLUMN_NAME_LAST_NAME = "last_name";
        public static final String COLUMN_NAME_COUNTRY_CODE = "country_code";
        public static final String COLUMN_NAME_TOKEN = "token";
        public static final String COLUMN_NAME_IS_REGISTERED = "is_registered";
        public static final String COLUMN_NAME_GENDER = "gender";
    }

    /**
     * The upgrade to version 3 adds block_count to this table but writes the table name as the
     * literal saved_contacts, so TABLE_NAME and that statement must agree.
     */
    public static abstract class SavedContacts implements BaseColumns {
        public static final String TABLE_NAME = "saved_contacts";
        public static final String COLUMN_NAME_PHONE = "phone_number";
        public static final String COLUMN_NAME_FIRST_NAME = "first_name";
        public static final String COLUMN_NAME_LAST_NAME = "last_name";
        public static final String COLUMN_NAME_PROVIDER = "provider";
        public static final String COLUMN_NAME_EMAILS = "emails";
        public static final String COLUMN_NAME_USED_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_CIRCLE = "circle";
        public static final String COLUMN_NAME_IS_SPAM = "spammer";
        public static final String COLUMN_NAME_BLOCK_COUNT = "block_count";
    }

    /**
     * look_up_key was added as nullable TEXT by the upgrade to version 5; this table and the
     * blocked table are the two that DatabaseHelper rebuilds through a temporary copy, in the
     * upgrades to versions 2 and 3.
     */
    public static abstract class PhoneBookUploadContacts implements BaseColumns {
        public static final String TABLE_NAME = "phonebook";
        public static final String TEMP_TABLE_NAME = "phonebook_temp";
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_LUID = "luid";
        public static final String COLUMN_NAME_HASH = "hash";
        public static final String COLUMN_NAME_LOOK_UP_KEY = "look_up_key";
    }

    /**
     * Created by the upgrade to version 2, after which the call-log sync service is started.
     */
    public static abstract class CallLogSyncContacts implements BaseColumns {
        public static final String TABLE_NAME = "clsync";
        public static final String COLUMN_NAME_LUID = "luid";
        public static final String COLUMN_NAME_NUMBERS = "numbers";
        public static final String COLUMN_NAME_HASH = "hash";
    }

    /**
     * Rebuilt during the upgrade to version 3 by going through a temporary table and recreating it
     * from the DAO's current CREATE SQL.
     */
    public static abstract class BlockNumbers implements BaseColumns {
        public static final String TABLE_NAME = "blocked";
        public static final String TEMP_TABLE_NAME = "blocked_temp";
        public static final String COLUMN_NAME_BLOCKED_PHONE_NUMBER = "blocked_phone_number";
        public static final String COLUMN_NAME_DISPLAY_PHONE_NUMBER = "display_phone_number";
        public static final String COLUMN_NAME_PENDING_DELETE = "pending_delete";
        public static final String COLUMN_NAME_PENDING_UPLOAD = "pending_upload";
    }

    /**
     * Table added by the upgrade to version 3.
     */
    public static abstract class BlockCallIds implements BaseColumns {
        public static final String TABLE_NAME = "blockedcallids";
        public static final String COLUMN_NAME_BLOCKED_CALL_ID = "call_id";
    }

    public static abstract class SearchedContacts implements BaseColumns {
        public static final String TABLE_NAME = "searched_contacts";
        public static final String SEARCH_PHONE_NUMBER = "search_phone_number";
        public static final String SEARCH_LAST_TIME_STAMP = "search_last_time_stamp";
    }

    public static abstract class SynchedContacts implements BaseColumns {
        public static final String TABLE_NAME = "synched_contacts";
        public static final String CONTACT_ID = "contact_id";
        public static final String SOCIAL_TYPE = "social_type";
        public static final String PHONE_NUMBER = "sync_phone_number";
    }

    /**
     * This table and the Recommendation table were both first created by the upgrade to version 4.
     */
    public static abstract class Hoodle implements BaseColumns {
        public static final String TABLE_NAME = "hoodle";
        public static final String COLUMN_NAME_TOTAL_INCOMING_COUNT = "total_incoming_count";
        public static final String COLUMN_NAME_TOTAL_OUTGOING_COUNT = "total_outgoing_count";
        public static final String COLUMN_NAME_TOTAL_INCOMING_DURATION = "total_incoming_duration";
        public static final String COLUMN_NAME_TOTAL_OUTGOING_DURATION = "total_outgoing_duration";
        public static final String COULMN_NAME_TOP_CONTACTS = "top_contacts";
        public static final String COLUMN_NAME_START_TIME = "start_time";
        public static final String COLUMN_NAME_END_TIME = "end_time";
        public static final String COLUMN_NAME_HOODLE_SCORE = "hoodle_score";
        public static final String COLUMN_NAME_HOODLE_TYPE = "hoodle_type";
        public static final String COLUMN_NAME_NIRVANA_TIME = "nirvana_time";
    }

    /**
     * Dropped and recreated again by the upgrade to version 6, with its existing rows read out
     * first and inserted back afterwards.
     */
    public static abstract class Recommendation implements BaseColumns {
        public static final String TABLE_NAME = "reccomendation";
        public static final String COLUMN_NAME_OCCURENCE = "occurrence";
        public static final String COLUMN_NAME_AVG_TIME = "call_time";
        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
        public static final String COLUMN_NAME_PHONENUMBER = "phone_number";
        public static final String COLUMN_NAME_ENABLED = "enabled";
        public static final String COLUMN_NAME_DAYS_ENABLED = "day_enabled";
        public static final String COLUMN_NAME_CUSTOM = "custom";
        public static final String COLUMN_NAME_TOTAL = "total";
    }

    /**
     * Created by the upgrade to version 7, which then starts a backup run only if call-log backup
     * is enabled.
     */
    public static abstract class BackupCallLog implements BaseColumns {
        public static final String TABLE_NAME = "backup_call_logs";
        public static final String COLUMN_NAME_NUMBER = "number";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_CACHED_NAME = "name";

    }

    /**
     * Created by the upgrade to version 8.
     */
    public static abstract class ClearCallLog implements BaseColumns {
        public static final String TABLE_NAME = "clear_call_logs";
        public static final String COLUMN_NAME_DELETE_JSON_OBJECT = "delete_json_object";
        public static final String COLUMN_NAME_DELETE_REQUEST_ENDPOINT = "delete_request_endpoint";
    }
}
