/*
 * Keeps the phonebook upload state in the SQLite table "phonebook": luid, guid, hash and, in the
 * current schema, a look-up key. Reads turn rows into UploadContactModel objects. edit and delete
 * match rows on look_up_key, and editTableForLookUpKey matches them on luid. Each write runs in
 * its own transaction and logs any SQLException. Further methods only return SQL text for the
 * caller to run: an older four-column schema, a drop statement, and a temporary table with copy
 * statements for moving _id, luid, guid and hash between the two tables.
 */
package com.norlenia.storage.phonebook;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.UploadContactModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;

import java.util.ArrayList;
import java.util.Collection;

public class PhoneBookDaoImpl implements BaseDao<UploadContactModel, Integer> {

    @Override
    public UploadContactModel fetch() {
        return null;
    }

    @Override
    public UploadContactModel fetch(Integer id) {
        return null;
    }

    /**
     * Every returned model is stamped with the modelType the caller passes in, since the table
     * does not store it.
     */
    public ArrayList<UploadContactModel> fetchAll(int modelType) {
        ArrayList<UploadContactModel> uploadContactList = new ArrayList<>();
        Cursor cur = null;
        try {
            SQLiteDatabase db = SQLHelper.getDatabase();
            String query = "SELECT * FROM phonebook";
            cur = db.rawQuery(query, null);

            if (cur != null) {
                for (boolean isNext = cur.moveToFirst(); isNext; isNext = cur.moveToNext()) {
                    int luid = cur.getInt(cur.getColumnIndexOrThrow("luid"));
                    long guid = cur.getLong(cur.getColumnIndexOrThrow("guid"));
                    long hash = cur.getLong(cur.getColumnIndexOrThrow("hash"));
                    // Unlike the other columns, look_up_key is found with getColumnIndex, which
                    // returns -1 instead of throwing when the column is absent.
                    String lookUpKey = cur.getString(cur.getColumnIndex("look_up_key"));

                    UploadContactModel uploadContact = new UploadContactModel();
                    uploadContact.setModelType(modelType);
                    uploadContact.setLuid(luid);
                    uploadContact.setGuid(guid);
                    uploadContact.setHash(hash);
                    uploadContact.setLookUpKey(lookUpKey);
                    uploadContactList.add(uploadContact);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the rows read up to that point are still returned.
            Logger.error(e.getMessage(), e);
        } finally {
            if (cur != null) cur.close();
        }
        return uploadContactList;

    }


    @Override
    public Collection fetchAll() {
        return null;
    }

    @Override
    public void edit(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // Matches on look_up_key. String.valueOf turns a null key into the text "null", so
            // such a model matches only rows holding that literal text.
            db.update("phonebook", obj.getContentvalues(), "look_up_key=?", new String[]{String.valueOf(obj.getLookUpKey())});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Same update as edit, but rows are matched by luid, so it does not depend on the look-up key
     * already stored for that row.
     */
    public void editTableForLookUpKey(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            db.update("phonebook", obj.getContentvalues(), "luid=?", new String[]{String.valueOf(obj.getLuid())});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }


    @Override
    public void insert(UploadContactModel obj) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // Only _id is a key, so the same luid or look-up key can be inserted more than once.
            db.insert("phonebook", null, obj.getContentvalues());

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

            // Every row with this look-up key is removed.
            db.delete("phonebook", "look_up_key=?", new String[]{obj.getLookUpKey()});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create phonebook contacts table SQL ");
        // Current schema with five columns. IF NOT EXISTS leaves an existing table and its columns
        // untouched.
        return "CREATE TABLE IF NOT EXISTS " + "phonebook" +
                " (" +
                "_id" + " INTEGER PRIMARY KEY" + "," +
                "luid" + " INTEGER" + "," +
                "guid" + " INTEGER" + "," +
                "hash" + " INTEGER" + "," +
                "look_up_key" + " TEXT" +
                ")";
    }

    /***
     * Create-table SQL for the phonebook table without the look-up key column.
     */
    public String OnUpgradeGetCreateTableSQL() {
        Logger.info("create phonebook contacts table SQL ");
        // Because of IF NOT EXISTS, this schema replaces an existing phonebook table only after
        // getDropTableSQL has been run.
        return "CREATE TABLE IF NOT EXISTS " + "phonebook" +
                " (" +
                "_id" + " INTEGER PRIMARY KEY" + "," +
                "luid" + " INTEGER" + "," +
                "guid" + " INTEGER" + "," +
                "hash" + " INTEGER" +
                ")";
    }


    public String getDropTableSQL() {
        Logger.info("drop phonebook contacts table SQL ");
        return "DROP TABLE IF EXISTS " + "phonebook";
    }


    public String getCreateTempTableSQL() {
        Logger.info("create temp phonebook contacts table SQL ");
        // A TEMPORARY table belongs to the connection that creates it and is dropped when that
        // connection closes, so the copy statements must run on the same connection.
        return "CREATE TEMPORARY TABLE IF NOT EXISTS " + "phonebook_temp" +
                " (" +
                "_id" + " INTEGER PRIMARY KEY" + "," +
                "luid" + " INTEGER" + "," +
                "guid" + " INTEGER" + "," +
                "hash" + " INTEGER" +
                ")";
    }


    public String getDropTempTableSQL() {
        Logger.info("drop temp phonebook contacts table SQL ");
        return "DROP TABLE IF EXISTS " + "phonebook_temp";
    }

    public boolean isPhonebookAlreadyUploaded() {
        Cursor cur = null;
        boolean isContactsUploaded = false;
        try {
            SQLiteDatabase db = SQLHelper.getDatabase();
            String query = "SELECT * FROM phonebook";
            cur = db.rawQuery(query, null);
            if (cur != null) {
                // True as soon as the table holds at least one row. An empty table, or any
                // exception, gives false.
                if (cur.getCount() > 0) {
                    isContactsUploaded = true;
                }
            }
            return isContactsUploaded;
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (cur != null) cur.close();
        }
        return isContactsUploaded;
    }

    public String getCopyTableIntoTempTableSQL() {
        // The temp table has exactly these four columns, so look_up_key is not copied and its
        // values are lost on a round trip.
        return "INSERT INTO " + "phonebook_temp" +
                " SELECT " +
                "_id" + "," +
                "luid" + "," +
                "guid" + "," +
                "hash" +
                " FROM " + "phonebook";
    }

    public String getCopyTempTableIntoTableSQL() {
        // With no column list, SQLite needs phonebook to have exactly four columns. This works on
        // the OnUpgradeGetCreateTableSQL schema, but fails on the five-column one with
        // look_up_key.
        return "INSERT INTO " + "phonebook" +
                " SELECT " +
                "_id" + "," +
                "luid" + "," +
                "guid" + "," +
                "hash" +
                " FROM " + "phonebook_temp";
    }


}
