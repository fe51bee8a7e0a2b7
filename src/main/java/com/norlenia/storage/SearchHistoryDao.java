/*
 * Keeps a table of searched phone numbers and when each was last searched, in the
 * searched_contacts table whose schema getCreateTableSQL builds. insert works as an upsert keyed
 * on the phone number, so searching a number again refreshes its timestamp instead of adding a
 * row. getMatchingSearchHistory and getAllSearchHistory return raw cursors sorted newest first,
 * and the caller must close them. The delete methods remove one number, a list of numbers or every
 * row. Each method fetches its database from SQLHelper.getDatabase at call time, so no state is
 * held between calls.
 */
package com.norlenia.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.storage.common.BaseDao;

import java.util.List;

/**
 * <h1>SearchHistoryDao</h1>
 * <p>class provides the search history of phone numbers.
 *</p>
 */
public class SearchHistoryDao implements BaseDao<String, String> {

    @Override
    public String fetch() {
        return null;
    }

    @Override
    public String fetch(String param) {
        return null;
    }

    @Override
    public void insert(String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put("search_phone_number", phoneNumber);
        // The timestamp is milliseconds since the epoch, which makes the DESC ordering in the read
        // methods put the latest search first.
        values.put("search_last_time_stamp", System.currentTimeMillis());
        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            // The count decides between update and insert. For example, inserting "5551234" twice
            // gives count 0 and an insert on the first call, then count 1 on the second call,
            // which only refreshes search_last_time_stamp.
            String selectQuery = "select count(*) from " + "searched_contacts" +
                    " where " + "search_phone_number" + "=?";

            int recordCount = 0;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{phoneNumber});
            // If rawQuery yields no cursor, nothing is written at all.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recordCount = cursor.getInt(0);
                }
                cursor.close();
                if (recordCount > 0) {
                    db.update("searched_contacts", values, "search_phone_number" + "=?", new String[]{phoneNumber});
                } else {
                    db.insert("searched_contacts", null, values);
                }
            }
        }
    }

    @Override
    public void delete(String phoneNumber) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try{
            // The delete runs in a transaction. On SQLException the error is logged and
            // endTransaction runs without setTransactionSuccessful, so the delete is rolled back.
            // Every row holding that number is removed.
            db.beginTransaction();
            db.delete("searched_contacts", "search_phone_number =? ", new String[]{phoneNumber});
            db.setTransactionSuccessful();
        } catch (SQLException e){
            Logger.error(e.getMessage(),e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void edit(String param) {
        // currently unimplemented
    }

    @Override
    public List<String> fetchAll() {
        return null;
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create search contact Detail table SQL ");
        // IF NOT EXISTS lets this statement run on every database open without failing on an
        // existing table.
        StringBuilder buf = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append("searched_contacts")
                .append(" (").append("_id").append(" INTEGER").append(" PRIMARY KEY AUTOINCREMENT").append(",")
                .append("search_phone_number").append(" TEXT").append(" DEFAULT 0").append(",")
                .append("search_last_time_stamp").append(" INTEGER").append(" DEFAULT 0").append(")");
        return buf.toString();
    }

    public Cursor getMatchingSearchHistory(String key) {
        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            // The key is wrapped in % on both sides, so it matches anywhere in the number. For
            // example, key "555" matches both "15551234" and "5550000". Any % or _ inside the key
            // also acts as a LIKE wildcard. With no database the method returns null.
            cursor = db.rawQuery("select * from " + "searched_contacts" + " where "
                            + "search_phone_number" + " LIKE ? ORDER BY " + "search_last_time_stamp" + " DESC",
                    new String[]{"%" + key + "%"});
        }
        return cursor;
    }

    public Cursor getAllSearchHistory() {
        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            // Returns every row, newest search first, or null when there is no database.
            cursor = db.rawQuery("select * from " + "searched_contacts"
                    + " ORDER BY " + "search_last_time_stamp" + " DESC", null);
        }
        return cursor;
    }

    public void deleteAll() {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // A null where clause makes delete remove every row in the table.
            db.delete("searched_contacts", null, null);
            db.setTransactionSuccessful();
        } catch (SQLException e){
            Logger.error(e.getMessage(),e);
        } finally {
            db.endTransaction();
        }
    }

    public int deleteSelectedSearchHistory(List<String> list) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        int numDeletedRows = 0;

        // A missing or closed database leaves the table untouched, and the method returns 0.
        if(null != db){
            try {
                if(db.isOpen()) {
                    // Each delete commits on its own, so an exception stops the loop but keeps
                    // earlier deletions. The value returned is the total count over all numbers
                    // deleted so far, and 0 for an empty list.
                    for (String phoneNumber : list) {
                        numDeletedRows += db.delete("searched_contacts", "search_phone_number =? ", new String[]{phoneNumber});
                    }
                }
            }catch (Exception e){
                // Only the message is logged here, not the stack trace.
                Logger.error(e.getMessage());
            }

        }
        return numDeletedRows;
    }
}
