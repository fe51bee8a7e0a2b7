/*
 * Keeps one row per call-log sync entry in the SQLite table "clsync", with a luid, a hash and the
 * entry's numbers stored as one text value. Every method gets its connection from
 * SQLHelper.getDatabase(), and all writes go through a transaction that commits only when no
 * SQLException is thrown. Reads turn rows back into UploadContactModel objects, and
 * isPhonebookAlreadySynced only checks whether the table holds any row at all.
 */
package com.norlenia.storage.phonebook;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.UploadContactModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class CallLogSyncDaoImpl implements BaseDao<UploadContactModel, Integer> {

    @Override
    public UploadContactModel fetch() {
        return null;
    }

    @Override
    public UploadContactModel fetch(Integer id) {
        return null;
    }

    @Override
    public ArrayList<UploadContactModel> fetchAll() {
        ArrayList<UploadContactModel> uploadContactList = new ArrayList<>();
        Cursor cur = null;
        try {
            SQLiteDatabase db = SQLHelper.getDatabase();
            String query = "SELECT * FROM clsync";
            cur = db.rawQuery(query, null);
            if (cur != null) {
                // Starts from moveToFirst, so an empty table runs no iterations and the method
                // returns an empty list.
                for (boolean isNext = cur.moveToFirst(); isNext; isNext = cur.moveToNext()) {
                    // getColumnIndexOrThrow throws if a column is absent; the catch below then
                    // returns only the rows read before the failure.
                    int luid = cur.getInt(cur.getColumnIndexOrThrow("luid"));
                    long hash = cur.getLong(cur.getColumnIndexOrThrow("hash"));
                    String convertingNumber = cur.getString(cur.getColumnIndexOrThrow("numbers"));
                    // The text is split by Utilities.convertStringToArray with ", " as the
                    // separator. Arrays.asList gives a fixed-size list, and copying it into a new
                    // ArrayList lets the model's list grow or shrink later.
                    ArrayList<String> numbersList = new ArrayList<>(Arrays.asList(Utilities.convertStringToArray(convertingNumber, ", ")));

                    UploadContactModel uploadContact = new UploadContactModel();
                    uploadContact.setLuid(luid);
                    uploadContact.setHash(hash);
                    uploadContact.setNumbersList(numbersList);
                    uploadContactList.add(uploadContact);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            // Closing the cursor in finally releases it on both normal and failed reads.
            if (cur != null) cur.close();
        }
        return uploadContactList;
    }

    @Override
    public void edit(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // Every row with this luid gets the model's content values. If no row matches, nothing
            // changes and no row is inserted.
            db.update("clsync", obj.getContentvalues(), "luid=?", new String[]{String.valueOf(obj.getLuid())});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls the update back, so a failed
            // update leaves the table as it was.
            db.endTransaction();
        }
    }

    @Override
    public void insert(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // The only key is _id, so inserting the same luid twice stores two rows.
            db.insert("clsync", null, obj.getContentvalues());
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();

            // Removes every row whose luid equals the model's luid.
            db.delete("clsync", "luid=?", new String[]{String.valueOf(obj.getLuid())});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create call log sync phonebook contacts table SQL ");
        return "CREATE TABLE IF NOT EXISTS " + "clsync" +
                " (" +
                "_id" + " INTEGER PRIMARY KEY" + "," +
                "luid" + " INTEGER" + "," +
                "hash" + " INTEGER" + "," +
                "numbers" + " TEXT" +
                ")";
    }

    public boolean isPhonebookAlreadySynced() {

        Cursor cur = null;
        boolean isContactsSynced = false;
        try {
            SQLiteDatabase db = SQLHelper.getDatabase();
            String query = "SELECT * FROM clsync";
            cur = db.rawQuery(query, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    isContactsSynced = true;
                }
            }
            // The finally block still closes the cursor before this value is returned.
            return isContactsSynced;
        } catch (Exception e) {
            // Any failure, including a missing table, is logged and reported as false, the same as
            // an empty table.
            Logger.error(e.getMessage(), e);
        } finally {
            if (cur != null) cur.close();
        }
        return isContactsSynced;
    }

}
