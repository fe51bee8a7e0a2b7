/*
 * Keeps a capped backup copy of call log rows in the backup_call_logs table, reached through
 * SQLHelper.getDatabase(). It lets callers page through the rows newest first and delete them by
 * record, contact or call type. backUpCallLogs trims old rows or the incoming list, then inserts,
 * all in one transaction. fetchCallLogs builds its SQL from getCallLogQueryString and
 * getSelectionString, then writes paging state back into the BackupQueryParam it was given.
 * deleteCallLogs routes a ClearCallLogQueryParam to one of three delete methods, which share the
 * number and call type rules used by the query side. The BaseDao insert, edit, delete and fetch
 * overrides have empty bodies or return null.
 */
package com.norlenia.storage.calllog;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.logger.Logger;
import com.norlenia.model.BackupCallLogModel;
import com.norlenia.model.ClearCallLogModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CallLogDAO for database operation
 *
 * @see com.norlenia.storage.SQLHelper
 *
 */
public class BackupCallLogDaoImpl implements BaseDao<BackupCallLogModel, String> {

    @Override
    public String getCreateTableSQL() {
        Logger.info("create backup call log table SQL ");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("backup_call_logs").append(" (").append("_id").append(" INTEGER")
                .append(" PRIMARY KEY").append(",").append("date").append(" INTEGER").append(",").append("number")
                .append(" TEXT").append(",").append("type").append(" INTEGER").append(",").append("duration")
                .append(" INTEGER").append(",").append("name").append(" TEXT").append(" DEFAULT 0").append(")");
        return sb.toString();
    }

    /**
     * Returns false for a null or empty list or when a SQLException is caught, and true otherwise;
     * isLatestList chooses whether existing oldest rows or the tail of the incoming list give way
     * when the 3000 row cap is exceeded.
     */
    public boolean backUpCallLogs(List<BackupCallLogModel> callLogModels, boolean isLatestList) {
        boolean successful = true;
        if (callLogModels != null && callLogModels.size() > 0) {
            SQLiteDatabase database = SQLHelper.getDatabase();
            try {
                // Trimming and inserting share one transaction, so if setTransactionSuccessful is
                // not reached, endTransaction rolls back the deletes along with the inserts.
                database.beginTransaction();
                long count = DatabaseUtils.queryNumEntries(database, "backup_call_logs");
                // The count of rows over the cap; for example, 2990 stored rows plus 25 new models
                // gives 25 + 2990 - 3000 = 15, while 2000 stored rows gives a negative value and
                // no trimming.
                long delCount = callLogModels.size() + count - 3000;
                if (delCount > 0) {
                    if (isLatestList) {
                        /**
                         * trimm the older call history to save only latest
                         * calllog History
                         *
                         */
                        Cursor cursor = database.query("backup_call_logs", new String[] { "_id" }, null, null,
                                null, null, "date ASC", String.valueOf(delCount));

                        // The delCount oldest rows by date are deleted one at a time by _id, and
                        // the finally block closes the cursor even if a delete throws.
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                    database.delete("backup_call_logs", "_id = ?", new String[] { String
                                            .valueOf(id) });
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else {
                        // Keeps only the first size - delCount models; with 25 models and delCount
                        // 15, the first 10 are inserted and the last 15 are dropped.
                        callLogModels = callLogModels.subList(0, (int) (callLogModels.size() - delCount));
                    }
                }
                for (BackupCallLogModel callLog : callLogModels) {
                    database.insert("backup_call_logs", null, callLog.getContentvalues());
                }
                // Reached only when every step above ran without throwing, which makes
                // endTransaction commit.
                database.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.error(e.getMessage(), e);
                // Returning from the catch still runs the finally block, which ends the
                // uncommitted transaction and so discards this call's changes.
                return false;
            } finally {
                try {
                    // Errors from endTransaction are only printed, so they do not change the
                    // returned flag.
                    database.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            successful = false;
        }
        return successful;
    }

    /**
     * Returns an open cursor that the caller must close, or null when there is no database or it
     * is closed; it also updates backupQueryParam so the next call continues the paging.
     */
    public Cursor fetchCallLogs(BackupQueryParam backupQueryParam) {
        SQLiteDatabase database = SQLHelper.getDatabase();
        Cursor cursor = null;
        if (database != null) {
            try {
                if (database.isOpen()) {
                    String callLogQueryStr = getCallLogQueryString(backupQueryParam);
                    Logger.debug("BackupCallLogDaoImpl", ": fetchCallLogs :callLogQueryStr :" + callLogQueryStr);
                    cursor = database.rawQuery(callLogQueryStr, null);
                    // A page of fewer than 20 rows sets the limit to the shortfall and moves the
                    // timestamp to the oldest returned date; for example, 12 rows gives limit 8
                    // and later queries use date < that row's date. A full page of 20 or more sets
                    // the limit to 0.
                    if (cursor.getCount() < 20) {
                        backupQueryParam.setLimit(20 - cursor.getCount());
                        if (cursor.getCount() > 0) {
                            cursor.moveToLast();
                            backupQueryParam.setTimeStamp(cursor.getLong(cursor.getColumnIndex("date")));
                            // Moves the cursor back to the first row after reading the last row's
                            // date.
                            cursor.moveToFirst();
                        }
                    } else {
                        backupQueryParam.setLimit(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e.getMessage());
            }
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Produces "select number,date,type,duration,name from backup_call_logs where ... order by
     * date DESC limit N", with N taken from the param's current limit.
     */
    private String getCallLogQueryString(BackupQueryParam backupQueryParam) {
        StringBuffer callLogQuery = new StringBuffer();
        callLogQuery.append("select ").append("number").append(",").append("date").append(",").append("type").append(",")
                .append("duration").append(",").append("name").append(" from ").append("backup_call_logs")
                .append(getSelectionString(backupQueryParam)).append(" order by ").append("date DESC")
                .append(" limit ").append(backupQueryParam.getLimit());

        return callLogQuery.toString();
    }

    private String getCountQueryString(BackupQueryParam backupQueryParam) {
        // Counts the rows matching the same where clause that getCallLogQueryString uses.
        StringBuffer callLogQuery = new StringBuffer();
        callLogQuery.append("select COUNT (*) from ").append("backup_call_logs")
                .append(getSelectionString(backupQueryParam));

        return callLogQuery.toString();
    }

    /**
     * get SelectionString depends in the call type and selection parameter
     */

    private String getSelectionString(BackupQueryParam backupQueryParam) {
        // The clause always starts with a date upper bound: the param's timestamp if it is
        // positive, otherwise the current time in milliseconds, so a first page starts at now.
        StringBuffer selectionBuffer = new StringBuffer();
        selectionBuffer.append(" where ");
        selectionBuffer.append("date").append("<");
        if (backupQueryParam.getTimeStamp() > 0) {
            selectionBuffer.append(backupQueryParam.getTimeStamp());
        } else {
            selectionBuffer.append(System.currentTimeMillis());
        }
        int calltype = backupQueryParam.getCallType();
        // A call type of -1 (CALL_TYPE_ALL) or lower adds no type filter; CALL_TYPE_UNKNOWN (7)
        // filters on an empty or null name instead of the type column, and any other value must
        // equal type.
        if (calltype > -1) {
            if (calltype == CallLogQuery.CALL_TYPE_UNKNOWN) {
                selectionBuffer.append(" AND (").append("name").append(" IS NULL OR ").append("name")
                        .append(" LIKE '')");
            } else {
                selectionBuffer.append(" AND ").append("type").append("=").append(calltype);
            }
        }
        // The number condition is added only for a non-empty contact number, and it goes through
        // getFindByNumberSelection, which escapes it.
        if (!Utilities.isEmpty(backupQueryParam.getContactPhoneNumber())) {
            selectionBuffer.append(" AND ").append(getFindByNumberSelection(backupQueryParam.getContactPhoneNumber()));
        }

        return selectionBuffer.toString();
    }

    /**
     * These BaseDao overrides are empty; the fetch overrides below only return null.
     */
    @Override
    public void insert(BackupCallLogModel model) {
    }

    @Override
    public void edit(BackupCallLogModel model) {
    }

    @Override
    public void delete(BackupCallLogModel model) {
    }

    @Override
    public Collection<BackupCallLogModel> fetchAll() {
        return null;
    }

    @Override
    public BackupCallLogModel fetch() {
        return null;
    }

    @Override
    public BackupCallLogModel fetch(String timeStamp) {
        return null;
    }

    /**
     * Returns rows with date at or after timeStamp, newest first, as models; it returns null when
     * nothing matches, when the database is missing or closed, or after an exception, and the
     * finally block always closes the cursor.
     */
    public List<BackupCallLogModel> fetchBackupCallLogsByTimeStamp(long timeStamp) {
        Logger.info("BackupCallLogDaoImpl:: fetchBackupCallLogsByTimeStamp " + timeStamp);
        String[] BACKUP_CALL_LOG_PROJECTION = { "_id", "number", "date", "type", "duration", "name" };

        String[] selectionArgs = { String.valueOf(timeStamp) };

        SQLiteDatabase database = SQLHelper.getDatabase();
        Cursor cursor = null;
        if (database != null) {
            try {
                if (database.isOpen()) {

                    cursor = SQLHelper.getDatabase().query("backup_call_logs", BACKUP_CALL_LOG_PROJECTION, "date >= ?",
                            selectionArgs, null, null, "date DESC");
                    if (cursor != null && cursor.getCount() > 0) {
                        List<BackupCallLogModel> backUpCallLogs = new ArrayList<BackupCallLogModel>();
                        // moveToFirst starts the loop on the first row and moveToNext ends it
                        // after the last; _id is projected but not copied into the model.
                        for (boolean toNext = cursor.moveToFirst(); toNext; toNext = cursor.moveToNext()) {
                            int number = cursor.getColumnIndex("number");
                            int date = cursor.getColumnIndex("date");
                            int type = cursor.getColumnIndex("type");
                            int duration = cursor.getColumnIndex("duration");
                            int name = cursor.getColumnIndex("name");

                            String numberStr = cursor.getString(number);
                            long dateValue = cursor.getLong(date);
                            int typeValue = cursor.getInt(type);
                            int durationValue = cursor.getInt(duration);
                            String nameValue = cursor.getString(name);
                            BackupCallLogModel backupCallLogModel = new BackupCallLogModel(numberStr, dateValue,
                                    typeValue, durationValue, nameValue);
                            backUpCallLogs.add(backupCallLogModel);
                        }
                        return backUpCallLogs;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * get Where clause by number
     *
     * @param number
     * @return where clause String
     */
    private String getFindByNumberSelection(String number) {
        // A number longer than 3 characters matches any stored number containing it once its
        // country code is removed; for example, "112" needs an exact match. sqlEscapeString quotes
        // both forms and doubles any single quotes.
        String callLogSelectionStr = null;
        if (number.length() > 3) {
            callLogSelectionStr = "number LIKE "
                    + DatabaseUtils.sqlEscapeString("%" + Utilities.getNumberWithoutCountryCode(number) + "%");
        } else {
            callLogSelectionStr = "number=" + DatabaseUtils.sqlEscapeString(number);
        }

        return callLogSelectionStr;
    }

    /**
     * Delete calllogs by user action
     *
     * @param clearCallLogQueryParam
     * @return int
     * @see ClearCallLogQueryParam
     */
    public int deleteCallLogs(ClearCallLogQueryParam clearCallLogQueryParam) {
        // CALL_TYPE_NONE with a non-empty record list deletes those records, and CALL_TYPE_ALL
        // with a number deletes that contact's rows. Any type with no number deletes by type.
        // Other pairs, such as type 3 with a number, delete nothing and return 0.
        int delete = 0;
        if (clearCallLogQueryParam.getCallType() == CallLogQuery.CALL_TYPE_NONE
                && clearCallLogQueryParam.getClearCallLogModelList() != null
                && !clearCallLogQueryParam.getClearCallLogModelList().isEmpty()) {
            delete = deleteSelectedCallLog(clearCallLogQueryParam.getClearCallLogModelList());
        } else if (clearCallLogQueryParam.getCallType() == CallLogQuery.CALL_TYPE_ALL
                && clearCallLogQueryParam.getContactPhoneNumber() != null) {
            delete = deleteSingleContactCallLog(clearCallLogQueryParam.getContactPhoneNumber());
        } else if (clearCallLogQueryParam.getContactPhoneNumber() == null) {
            delete = deleteAllCallLog(clearCallLogQueryParam.getCallType());
        }

        return delete;
    }

    /**
     * delete all the calllog by calltype
     *
     * @param cType
     * @return int
     */
    public int deleteAllCallLog(int cType) {
        // CALL_TYPE_ALL passes a null where clause and so deletes every row; any other type uses
        // deleteCallLogQueryForCallType. Returns the number of rows deleted, or 0 if there is no
        // database or an exception occurs.
        int delete = 0;
        SQLiteDatabase database = SQLHelper.getDatabase();
        if (database != null) {
            try {
                if (database.isOpen()) {
                    if (cType == CallLogQuery.CALL_TYPE_ALL) {
                        delete = database.delete("backup_call_logs", null, null);
                    } else {
                        delete = database.delete("backup_call_logs", deleteCallLogQueryForCallType(cType), null);
                    }

                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        return delete;
    }

    /**
     * delete single contact call log by number
     *
     * @param number
     * @return int
     */
    public int deleteSingleContactCallLog(String number) {
        // Because the match comes from getFindByNumberSelection, a number longer than 3 characters
        // deletes every row whose number contains it without the country code; returns 0 on an
        // exception.
        int delete = 0;
        SQLiteDatabase database = SQLHelper.getDatabase();
        if (database != null) {
            try {
                if (database.isOpen()) {
                    delete = database.delete("backup_call_logs", getFindByNumberSelection(number), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return delete;
    }

    /**
     * delete selected calllog
     *
     * @param records
     * @return int
     */
    public int deleteSelectedCallLog(ArrayList<ClearCallLogModel> records) {
        // Returns 0 when the database is null or closed.
        int delete = 0;
        SQLiteDatabase database = SQLHelper.getDatabase();
        if (database != null) {
            try {
                if (database.isOpen()) {
                    for (ClearCallLogModel clearCallLogModel : records) {
                        // Each pass adds to delete, so the result is the total row count for all
                        // records. An exception stops the remaining records.
                        delete += database.delete("backup_call_logs", deleteCallLogQueryWhereClauseString(clearCallLogModel),
                                null);
                    }
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }

        return delete;
    }

    /**
     * get where clause of deletion querty depends in the parameter
     *
     * @param clearCallLogModel
     * @return string where clause String
     */
    public String deleteCallLogQueryWhereClauseString(ClearCallLogModel clearCallLogModel) {
        // An exact date match is always required, and number and call type narrow it with the same
        // rules as getSelectionString; for example, date 1000, type 3 and an empty number give
        // "date=1000 AND type=3".
        StringBuffer deleteWhere = new StringBuffer();

        deleteWhere.append("date").append("=");
        deleteWhere.append(clearCallLogModel.getDate());

        if (!Utilities.isEmpty(clearCallLogModel.getNumber())) {
            deleteWhere.append(" AND ").append(getFindByNumberSelection(clearCallLogModel.getNumber()));
        }
        int calltype = clearCallLogModel.getCall_type();
        if (calltype > -1) {
            if (calltype == CallLogQuery.CALL_TYPE_UNKNOWN) {
                deleteWhere.append(" AND (").append("name").append(" IS NULL OR ").append("name").append(" LIKE '')");
            } else {
                deleteWhere.append(" AND ").append("type").append("=").append(calltype);
            }
        }

        return deleteWhere.toString();
    }

    /**
     * get where clause of deletion querty depends in the calltype
     *
     * @param calltype
     * @return string
     */
    public String deleteCallLogQueryForCallType(int calltype) {
        // A type below 0 yields an empty string. CALL_TYPE_UNKNOWN yields the name condition
        // without parentheses, because it forms the whole clause here.
        StringBuffer deleteCallType = new StringBuffer();
        if (calltype > -1) {
            if (calltype == CallLogQuery.CALL_TYPE_UNKNOWN) {
                deleteCallType.append("name").append(" IS NULL OR ").append("name").append(" LIKE ''");
            } else {
                deleteCallType.append("type").append("=").append(calltype);
            }
        }

        return deleteCallType.toString();
    }

}
