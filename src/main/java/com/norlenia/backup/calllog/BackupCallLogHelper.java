/*
 * Copies the device call log into a local backup store and then uploads that store to a server.
 * Each step moves forward from its own saved timestamp in AppPreferences. takeCallLogBackupToDB
 * reads call rows, marks blocked and rejected calls, writes them with BackupCallLogDaoImpl and
 * advances the local watermark. takeCallLogBackupToServer reads the stored rows after the server
 * watermark, turns them into JSON and posts them. A watermark moves only when its write or upload
 * reports success, so a failed run starts again from the same point.
 */
package com.norlenia.backup.calllog;

import android.database.Cursor;
import android.provider.CallLog;

import com.norlenia.logger.Logger;
import com.norlenia.model.BackupCallLogModel;
import com.norlenia.services.backupcalllog.BackupCallLogUploadService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.calllog.BackupCallLogDaoImpl;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.utils.NameParseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupCallLogHelper {

    /**
     * Tag for Logger output; it is an instance field, so each helper holds its own copy of the
     * same string.
     */
    private final String TAG = BackupCallLogHelper.class.getSimpleName();

    /**
     * Reads call rows from the saved DB watermark and converts each one to a BackupCallLogModel
     * before storing the batch. The watermark is saved only after a successful store, so on
     * failure the same rows are read again on the next run.
     */
    public void takeCallLogBackupToDB() {

        long timeStamp = getLastDBBackupTimeStamp();
        Logger.debug(TAG, " : takeCallLogBackupToDB : CallLogBackup_TimeStamp: " + timeStamp);
        CallLogQueryHandler queryHandler = CallLogQueryHandler.newInstanceSync();
        // Requests all call types with no number filter and passes the saved watermark as the time
        // bound; a null cursor or one with no rows ends the run without writing anything.
        Cursor callsCursor = queryHandler.fetchCalls(CallLogQuery.CALL_TYPE_ALL, null, timeStamp, -1L);
        if (callsCursor != null && callsCursor.getCount() > 0) {
            // Sized to the row count, since one model is added per row.
            List<BackupCallLogModel> listCallLog = new ArrayList<BackupCallLogModel>(callsCursor.getCount());
            // Blocked call ids are loaded once before the loop, so each row needs only a HashSet
            // lookup by its call log _ID.
            HashSet<Long> blockCallIds = (new BlockCallIdsDaoImpl()).fetchBlockCallIds();
            while (callsCursor.moveToNext()) {
                String cachedName = callsCursor.getString(callsCursor
                        .getColumnIndex(CallLog.Calls.CACHED_NAME));
                String phNumber = callsCursor.getString(callsCursor
                        .getColumnIndex(CallLog.Calls.NUMBER));
                int callType = callsCursor.getInt(callsCursor
                        .getColumnIndex(CallLog.Calls.TYPE));
                long callDateTime = callsCursor.getLong(callsCursor
                        .getColumnIndex(CallLog.Calls.DATE));
                int callDuration = callsCursor.getInt(callsCursor
                        .getColumnIndex(CallLog.Calls.DURATION));

                // Kept apart from callType so the switch below still tests the row's own type,
                // while calltype holds the value that gets stored.
                int calltype = callType;
                long callLogId = callsCursor.getLong(callsCursor
                        .getColumnIndex(CallLog.Calls._ID));
                // Membership in the blocked set wins over the row's type, so a rejected call that
                // is also blocked is stored as blocked, not as incoming.
                if (blockCallIds.contains(callLogId)) {
                    // a blocked call id is stored with the app's blocked call type
                    calltype = CallLogQuery.CALL_TYPE_BLOCKED;
                } else {
                    // Only REJECTED_TYPE is remapped, to INCOMING_TYPE; every other type, e.g.
                    // OUTGOING_TYPE, is stored unchanged.
                    switch (callType) {
                        case CallLog.Calls.REJECTED_TYPE:
                            calltype = CallLog.Calls.INCOMING_TYPE;
                            break;
                    }
                }

                BackupCallLogModel backupCallLogModel = new BackupCallLogModel(phNumber, callDateTime,
                        calltype, callDuration, cachedName);

                listCallLog.add(backupCallLogModel);
            }

            if (callsCursor != null) {
                callsCursor.close();
            }

            if (listCallLog.size() > 0) {
                // The new watermark comes from the first model only, so it is right only when the
                // query returns the row to resume after first.
                BackupCallLogModel model = listCallLog.get(0);
                long callLogBackup_timestamp = model.getDate();

                BackupCallLogDaoImpl backupCallLogDaoImpl = new BackupCallLogDaoImpl();
                boolean isSuccess = backupCallLogDaoImpl.backUpCallLogs(listCallLog, true);
                Logger.debug(TAG, "Backup call log to DB success::" + isSuccess + "no of records for backup:" + listCallLog.size());
                if (isSuccess) {
                    // CallLog dates are in milliseconds, so adding one puts the bound just past
                    // that call, e.g. a first date of 1000 is saved as 1001.
                    putLastDBBackupTimeStamp(callLogBackup_timestamp + 1);
                }
            } else {
                Logger.debug(TAG, "Backup call log to DB.... no of records for backup: 0");
            }
        } else if (callsCursor != null) {
            // An empty cursor is still closed here; a null one needs nothing.
            callsCursor.close();
        }
    }

    /**
     * Sends the rows that takeCallLogBackupToDB stored, so running the DB backup first lets the
     * latest calls go out in the same pass; its watermark is separate from the DB one.
     */
    public void takeCallLogBackupToServer() {
        long timeStamp = getLastServerBackupTimeStamp();
        Logger.debug(TAG, " : takeCallLogBackupToServer : CallLogBackup_TimeStamp: " + timeStamp);

        BackupCallLogDaoImpl backupCallLogDaoImpl = new BackupCallLogDaoImpl();
        // A null or empty list means nothing newer than the server watermark, and nothing is sent.
        List<BackupCallLogModel> backupCallLogModels = backupCallLogDaoImpl.fetchBackupCallLogsByTimeStamp(timeStamp);

        if (backupCallLogModels != null && backupCallLogModels.size() > 0) {
            BackupCallLogModel model = backupCallLogModels.get(0);
            // As in the DB backup, the first model's date, plus one, becomes the next watermark on
            // success.
            long callLogBackup_timestamp = model.getDate();

            JSONObject requestObj = getBackUpCallLogModelJSON(backupCallLogModels);
            BackupCallLogUploadService backupCallLogUploadService = new BackupCallLogUploadService();
            // Only a true result moves the watermark; false leaves it, so the same rows are sent
            // again next time.
            boolean isSuccess = backupCallLogUploadService.uploadBackupCallLogWithToken(requestObj);
            Logger.debug(TAG, "Backup call log to Server success::" + isSuccess + " no of records for backup:" + backupCallLogModels.size());
            if (isSuccess) {
                putLastServerBackupTimeStamp(callLogBackup_timestamp + 1);
            }
        } else {
            Logger.debug(TAG, "Backup call log to SERVER.... no of records for backup: 0");
        }

    }

    /**
     * Builds {"call_entry": [...]} with one object per model, in list order, each holding
     * call_type, call_time, duration, phone_number, first_name and last_name.
     */
    private JSONObject getBackUpCallLogModelJSON(List<BackupCallLogModel> backupCallLogModels) {
        JSONObject jsonBackupCallLogEntries = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // One NameParseHelper serves every entry; parseName runs before each pair of getters,
            // so they return the current model's name parts.
            NameParseHelper nameParseHelper = new NameParseHelper();
            for (BackupCallLogModel model : backupCallLogModels) {
                JSONObject modelObj = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null number or name part
                // leaves that field out of the entry.
                modelObj.put("call_type", model.getCall_type());
                modelObj.put("call_time", model.getDate());
                modelObj.put("duration", model.getDuration());
                modelObj.put("phone_number", model.getNumber());
                nameParseHelper.parseName(model.getCachedName());
                modelObj.put("first_name", nameParseHelper.getFirstName());
                modelObj.put("last_name", nameParseHelper.getLastName());
                jsonArray.put(modelObj);
            }
            jsonBackupCallLogEntries.put("call_entry", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonBackupCallLogEntries;
    }

    /**
     * The two watermarks live in AppPreferences under separate keys, so the local and server
     * backups advance independently.
     */
    private long getLastDBBackupTimeStamp() {
        return AppPreferences.getLong("call_log_db_backup");
    }

    private void putLastDBBackupTimeStamp(long timeStamp) {
        AppPreferences.putLong("call_log_db_backup", timeStamp);
    }

    private long getLastServerBackupTimeStamp() {
        return AppPreferences.getLong("call_log_server_backup");
    }

    private void putLastServerBackupTimeStamp(long timeStamp) {
        AppPreferences.putLong("call_log_server_backup", timeStamp);
    }
}
