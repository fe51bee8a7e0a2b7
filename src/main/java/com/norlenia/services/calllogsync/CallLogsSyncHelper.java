/*
 * Keeps the cached contact name and photo id of call-log rows in step with the contacts provider
 * for one phone number. compareAndUpdateCallLog is the entry point: in full app mode it first
 * sends a local broadcast, then looks the number up with queryContactInfo and passes the result to
 * syncCallLogs, which walks the number's call-log rows and hands each differing row to
 * updateCallLogData. A lookup that throws returns the shared LOOKUP_FAILED sentinel, which stops
 * the sync. A lookup with no match becomes an empty info, so matching rows get their cached name
 * set to "" and their photo id set to 0.
 */
package com.norlenia.services.calllogsync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.ui.detail.DetailController;

import java.util.ArrayList;
import java.util.List;

public class CallLogsSyncHelper {

    private final Context mContext;
    /**
     * Passed to List.toArray only as a type hint, so toArray allocates a String array of the right
     * size.
     */
    private static final String [] EMPTY_STRING_ARRAY = new String [] {};
    /**
     * Sentinel checked by identity (==) and never by equals, because its fields hold the same
     * defaults as any new empty info.
     */
    private static final SyncContactInfo LOOKUP_FAILED = new SyncContactInfo();

    public CallLogsSyncHelper(Context context) {
        mContext = context;
    }

    /**
     * displayFlag only goes into the broadcast's "delta" extra and has no effect on the sync.
     */
    public void compareAndUpdateCallLog(String number, int displayFlag) {

        // The broadcast is sent before the lookup, so listeners hear about the change even when
        // the lookup then fails.
        if (App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL) {
            Intent intent = new Intent("com.norlenia.action.phonecontactchanged");
            intent.putExtra("phone", number);
            intent.putExtra("delta", displayFlag);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        SyncContactInfo syncContactInfo = queryContactInfo(number);
        if (syncContactInfo == LOOKUP_FAILED) {
            return;
        }
        if (syncContactInfo == null) {
            /* No matching contact was found, so just pass an empty one.
             */
            syncContactInfo = new SyncContactInfo();
        }
        // With an empty info, any row that still caches a name or a nonzero photo id is
        // overwritten with "" and 0.
        syncCallLogs(number, syncContactInfo);
    }

    /**
     * Returns a filled info for the first matching contact row, null when the cursor is null or
     * empty, or LOOKUP_FAILED when the query or a read throws; extra matching contacts are
     * ignored.
     */
    public SyncContactInfo queryContactInfo(String number) {
        SyncContactInfo info = null;
        // Uri.encode escapes characters such as '+' or '#', so the number stays a single path
        // segment of the filter URI.
        Uri queryUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        List<String> projection = new ArrayList<>();
        projection.add(PhoneLookup.DISPLAY_NAME);
        projection.add(PhoneLookup.NUMBER);
        projection.add(PhoneLookup.PHOTO_ID);
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(queryUri, projection.toArray(EMPTY_STRING_ARRAY),
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new SyncContactInfo();
                info.name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                info.number = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
                info.photoId = cursor.getLong(cursor.getColumnIndex(PhoneLookup.PHOTO_ID));
            }
        } catch (Exception e) {
            // A failed lookup returns LOOKUP_FAILED, so the caller leaves the call log as it is.
            e.printStackTrace();
            info = LOOKUP_FAILED;
        } finally {
            // The cursor is closed on all three outcomes: found, not found and failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Exceptions are printed and swallowed, so rows already updated before a failure stay updated
     * and the rest are left as they were.
     */
    public void syncCallLogs(String number, SyncContactInfo syncContactInfo) {
        CallLogQueryHandler callLogHandler = CallLogQueryHandler.newInstanceSync();
        String num = null;
        Cursor cursor = null;
        try {
            cursor = callLogHandler.fetchCalls(CallLogQuery.CALL_TYPE_ALL, number);
            // One scratch object is reused for every row; all three fields are overwritten before
            // each comparison, so nothing carries over from one row to the next.
            SyncContactInfo cachedSyncInfo = new SyncContactInfo();
            while (cursor != null && cursor.moveToNext()) {
                num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                // The provider rows are checked again with PhoneNumberUtils.compare, which ignores
                // formatting differences such as spaces or dashes, so only rows matching the
                // target number are touched.
                if(PhoneNumberUtils.compare(num, number)) {
                    String cachedName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    long photoId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                    cachedSyncInfo.name = cachedName;
                    // The row's raw number is compared with the contact's number, so a formatting
                    // difference alone makes equals fail; updateCallLogData writes only name and
                    // photo id, so such a row ends in no write.
                    cachedSyncInfo.number = num;
                    cachedSyncInfo.photoId = photoId;
                    if (!syncContactInfo.equals(cachedSyncInfo)) {
                        updateCallLogData(id, syncContactInfo, cachedSyncInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Builds ContentValues from the changed fields only. Example: the row caches "Ann" with photo
     * 12 and the contact is "Ann" with photo 0; only CACHED_PHOTO_ID=0 is put, the row is updated
     * and the old avatar thumbnail is dropped.
     */
    private void updateCallLogData(String id, SyncContactInfo syncContactInfo, SyncContactInfo cachedSyncInfo) {
        ContentValues values = new ContentValues();
        boolean shouldUpdate = false;
        boolean photoAvatarChanged = false;
        if (!TextUtils.equals(syncContactInfo.name, cachedSyncInfo.name)) {
            values.put(CallLog.Calls.CACHED_NAME, syncContactInfo.name);
            shouldUpdate = true;
        }

        if (syncContactInfo.photoId != cachedSyncInfo.photoId) {
            values.put(CallLog.Calls.CACHED_PHOTO_ID, syncContactInfo.photoId);
            shouldUpdate = true;
            photoAvatarChanged = true;
        }

        // False when only the number differs, so the provider is not written.
        if (shouldUpdate) {
            // The _ID selection limits the update to the single row that was compared.
            mContext.getContentResolver().update(CallLogQuery.CONTENT_URI, values,
                    CallLog.Calls._ID + " = ?", new String[]{id});
            Logger.debug("CallLogSyncService", "CallLogSyncService : updateCallLogData : Updated succesfully");
            if (photoAvatarChanged && App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL) {
                // The thumbnail is evicted under the row's cached number, so the stale avatar is
                // no longer served after the photo id changes.
                DetailController.getInstance().removeOldAvatarThumbnailFromCache(cachedSyncInfo.number);
            }
        }
    }

    /**
     * Value holder whose defaults ("" and 0) represent "no contact"; equals compares all three
     * fields.
     */
    private static class SyncContactInfo {
        public String name = "";
        public String number = "";
        public long photoId = 0;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            // The exact-class check makes instances of any other class unequal, subclasses
            // included.
            if (getClass() != o.getClass()) return false;

            SyncContactInfo that = (SyncContactInfo) o;

            // TextUtils.equals treats two nulls as equal but null and "" as different, so a null
            // cached name never equals an empty contact name.
            if (!TextUtils.equals(name, that.name)) return false;
            if (!TextUtils.equals(number, that.number)) return false;

            return photoId == that.photoId;
        }

    }
}
