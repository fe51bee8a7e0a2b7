package com.norlenia.storage.calllog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.norlenia.logger.Logger;
import com.norlenia.storage.AppDatabaseContract.ClearCallLog;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;

import java.util.Collection;

/**
 * Queue of clear-call-log requests that could not reach the server. Each row keeps the request
 * JSON (null for requests without a body) and its endpoint until ClearCallLogIntentService sends it
 * again.
 */
public class ClearCallLogDaoImpl implements BaseDao<String, Integer> {

    /**
     * _id is INTEGER PRIMARY KEY, so SQLite assigns it and rows come back in the order they were
     * queued.
     */
    @Override
    public String getCreateTableSQL() {
        Logger.info("create clear call log table SQL ");
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(ClearCallLog.TABLE_NAME).append(" (")
                .append(ClearCallLog._ID).append(INTEGER_TYPE).append(" PRIMARY KEY").append(COMMA_SEP)
                .append(ClearCallLog.COLUMN_NAME_DELETE_JSON_OBJECT).append(TEXT_TYPE).append(COMMA_SEP)
                .append(ClearCallLog.COLUMN_NAME_DELETE_REQUEST_ENDPOINT).append(TEXT_TYPE).append(")");
        return sb.toString();
    }

    /**
     * Queues one request. A failed insert is only logged.
     */
    public void saveCallLogsToDB(String jsonObject, String endpoint) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ClearCallLog.COLUMN_NAME_DELETE_JSON_OBJECT, jsonObject);
        contentValues.put(ClearCallLog.COLUMN_NAME_DELETE_REQUEST_ENDPOINT, endpoint);
        try {
            SQLHelper.getDatabase().insert(ClearCallLog.TABLE_NAME, null, contentValues);
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        }
    }

    /**
     * Number of queued requests; 0 when the table cannot be read.
     */
    public int getCallLogsCount() {
        int count = 0;
        try {
            count = (int) DatabaseUtils.queryNumEntries(SQLHelper.getDatabase(), ClearCallLog.TABLE_NAME);
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        return count;
    }

    /**
     * Every queued request, oldest first, or null on an error. The caller owns and closes the
     * cursor.
     */
    public Cursor fetchCallLogs() {
        Cursor cursor = null;
        try {
            cursor = SQLHelper.getDatabase().query(ClearCallLog.TABLE_NAME, null, null, null, null, null,
                    ClearCallLog._ID + " ASC");
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
        return cursor;
    }

    public void deleteCallLogByID(int id) {
        try {
            SQLHelper.getDatabase().delete(ClearCallLog.TABLE_NAME, ClearCallLog._ID + " = ?", new String[] { String.valueOf(id) });
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void insert(String objectToAdd) {
    }

    @Override
    public void edit(String objectToEdit) {
    }

    @Override
    public String fetch() {
        return null;
    }

    @Override
    public Collection<String> fetchAll() {
        return null;
    }

    @Override
    public String fetch(Integer objectToFetch) {
        return null;
    }

    @Override
    public void delete(String objectToDelete) {
    }
}
