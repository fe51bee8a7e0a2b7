/*
 * Holds constants shared by the call log code: integer call type codes, the platform call log
 * content URI, and a projection built from the column names in the nested ColoumnName class.
 */
package com.norlenia.storage.calllog;

import android.net.Uri;
import android.provider.CallLog;

/**
 * CallLogQuery keeps constants related to call histroy dataBase operations.
 */

public final class CallLogQuery {

	/**
	 * In BackupCallLogDaoImpl, NONE (0) selects deletion of listed records and ALL (-1) means no
	 * type filter, rather than standing for stored types.
	 */
	public static final int CALL_TYPE_NONE = 0;
	public static final int CALL_TYPE_INCOMING = 1;
	public static final int CALL_TYPE_OUTGOING = 2;
	public static final int CALL_TYPE_MISSED = 3;
	public static final int CALL_TYPE_ALL = -1;
	public static final int CALL_TYPE_REJECTED = 5;
	public static final int CALL_TYPE_UNREAD_MISSED = 6;
	/**
	 * Matched by an empty or null name rather than by the type column.
	 */
	public static final int CALL_TYPE_UNKNOWN = 7;
	public static final int CALL_TYPE_BLOCKED = 8;
	public static final int CALL_TYPE_CONTACT_CARD = 9;
	/**
	 * The platform CallLog provider's URI for call entries.
	 */
	public static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;

	public static final String[] CALLLOG_PROJECTION = { ColoumnName._ID,
			ColoumnName.NUMBER, ColoumnName.DATE, ColoumnName.DURATION,
			ColoumnName.TYPE, ColoumnName.CACHED_NAME,
			ColoumnName.CACHED_PHOTO_ID, ColoumnName.CACHED_LOOKUP_URI };

	/**
	 * class consists columns names
	 */
	public static class ColoumnName {

		public static final String _ID = "_id";
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String TYPE = "type";
		/**
		 * Maps to the "name" column, the same name the backup table uses.
		 */
		public static final String CACHED_NAME = "name";
		public static final String CACHED_PHOTO_ID = "photo_id";
		public static final String CACHED_LOOKUP_URI = "lookup_uri";
        public static final String DURATION = "duration";

	}

}
