/*
 * Stores RecommendationModel records in one SQLite table and maps each model field to a column and
 * back. Writes go through insert, which updates by _id when the model already has a positive id,
 * and otherwise inserts a row and copies the new row id onto the model; edit writes a subset of
 * columns the same way. The reading methods each repeat one row-to-model mapping: it turns 1/0
 * integers into booleans and a comma-separated day string into per-index flags, then clears the
 * model's dirty flag. Most methods take the database from SQLHelper.getDatabase() and skip their
 * query or write when it is null. The two upgrade methods work on a handle the caller passes in.
 */
package com.norlenia.storage.hoodle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.RecommendationModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keyed by String in the BaseDao contract, because fetch(String) binds the id directly as a query
 * argument. The constants below are shared by the queries, the writes and the CREATE TABLE
 * statement. Because that statement uses IF NOT EXISTS, a renamed column only takes effect where
 * the table is created afresh.
 */
public class RecommendationDaoImpl implements BaseDao<RecommendationModel, String> {
    public static final String TABLE_NAME = "reccomendation";

    /**
     * Integer primary key. insert and edit treat a model id above 0 as an existing row to update;
     * an id of 0 or below leads to a new insert.
     */
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_PHONE_NUMBER = "phone_number";

    public static final String COLUMN_CALL_TIME = "call_time";

    /**
     * Stored as 1 or 0. fetchAutoGenerateds, fetchRecommendationList,
     * fetchRecommendationListForUpgrade and purgeOldReminders filter on this column.
     */
    public static final String COLUMN_ENABLED = "enabled";

    /**
     * Holds the reminder days as text such as "1,0,1", one flag per entry of getReminderDays() in
     * order. The readers split it on commas and set flag i from position i.
     */
    public static final String COLUMN_DAYS_ENABLED = "day_enabled";

    public static final String COLUMN_OCCURRENCE = "occurrence";

    public static final String COLUMN_TOTAL = "total";

    /**
     * purgeOldReminders compares this column with Calendar.getTimeInMillis(), so the purge reads
     * it as milliseconds since the epoch.
     */
    public static final String COLUMN_LAST_UPDATED = "last_updated";

    /**
     * Stored as 1 or 0; fetchReminders selects on it.
     */
    public static final String COLUMN_CUSTOM = "custom";

    @Override
    public void insert(RecommendationModel model) {

        // Every column except _id is written, so an update through this path replaces all stored
        // fields of the row with the model's values.
        ContentValues values = new ContentValues();

        values.put(COLUMN_PHONE_NUMBER, model.getPhoneNumber());
        values.put(COLUMN_CALL_TIME, model.getCallTime());
        values.put(COLUMN_OCCURRENCE, model.getOccurrence());
        values.put(COLUMN_TOTAL, model.getTotal());
        values.put(COLUMN_LAST_UPDATED, model.getLastUpdated());
        values.put(COLUMN_ENABLED, model.isEnabled() ? 1 : 0);
        values.put(COLUMN_CUSTOM, model.isCustom() ? 1 : 0);
        // The first flag is written bare and each later one follows a comma, so [true, false,
        // true] gives "1,0,1". An empty day array stores "", which the readers split into one
        // empty element and load as day 0 off.
        String daysOnOffValue = "";
        for (boolean dayOnOff : model.getReminderDays()) {
            if (Utilities.isEmpty(daysOnOffValue)) {
                daysOnOffValue = dayOnOff ? "1" : "0";
            } else {
                daysOnOffValue = daysOnOffValue + "," + (dayOnOff ? "1" : "0");
            }
        }
        values.put(COLUMN_DAYS_ENABLED, daysOnOffValue);

        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            // A positive id means the row already exists, so it is updated in place by _id; any
            // other id leads to a new row.
            if (model.getRecommendationId() > 0) {
                db.update(TABLE_NAME, values, COLUMN_ID + "=? "
                        , new String[]{String.valueOf(model.getRecommendationId())});
            } else {
                // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, for
                // example on a null phone number against the NOT NULL column. That value is
                // narrowed to int and stored on the model. With an id of -1, a later insert call
                // tries a fresh insert again rather than an update.
                int id = (int) db.insert(TABLE_NAME, null, values);
                model.setRecommendationId(id);
            }
        }

    }

    /**
     * Uses the same column mapping and the same update-or-insert choice as insert, but writes
     * through the handle passed in instead of SQLHelper.getDatabase(). A null db makes the call do
     * nothing.
     */
    public void insertForUpgrade(RecommendationModel model,SQLiteDatabase db) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_PHONE_NUMBER, model.getPhoneNumber());
        values.put(COLUMN_CALL_TIME, model.getCallTime());
        values.put(COLUMN_OCCURRENCE, model.getOccurrence());
        values.put(COLUMN_TOTAL, model.getTotal());
        values.put(COLUMN_LAST_UPDATED, model.getLastUpdated());
        values.put(COLUMN_ENABLED, model.isEnabled() ? 1 : 0);
        values.put(COLUMN_CUSTOM, model.isCustom() ? 1 : 0);
        String daysOnOffValue = "";
        for (boolean dayOnOff : model.getReminderDays()) {
            if (Utilities.isEmpty(daysOnOffValue)) {
                daysOnOffValue = dayOnOff ? "1" : "0";
            } else {
                daysOnOffValue = daysOnOffValue + "," + (dayOnOff ? "1" : "0");
            }
        }
        values.put(COLUMN_DAYS_ENABLED, daysOnOffValue);

        if (db != null) {
            if (model.getRecommendationId() > 0) {
                db.update(TABLE_NAME, values, COLUMN_ID + "=? "
                        , new String[]{String.valueOf(model.getRecommendationId())});
            } else {
                // Models from fetchRecommendationListForUpgrade carry id 0, so they always take
                // this branch and receive fresh row ids.
                int id = (int) db.insert(TABLE_NAME, null, values);
                model.setRecommendationId(id);
            }
        }

    }

    /**
     * Returns the row whose _id equals the given string. It returns null when the database is null
     * or closed, when no row matches, or when any step throws; the exception is printed and
     * logged, not passed on.
     */
    @Override
    public RecommendationModel fetch(String recommendationId) {

        String[] projection = {COLUMN_ID, COLUMN_PHONE_NUMBER, COLUMN_CALL_TIME, COLUMN_OCCURRENCE, COLUMN_TOTAL, COLUMN_LAST_UPDATED, COLUMN_ENABLED, COLUMN_CUSTOM, COLUMN_DAYS_ENABLED};
        String WHERE = COLUMN_ID + "=? ";

        String[] WHERE_ARGS = {recommendationId};

        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        RecommendationModel model = null;
        try {
            if (db != null) {
                if (db.isOpen()) {
                    cursor = db.query(TABLE_NAME, projection, WHERE, WHERE_ARGS,
                            null, null, null);
                }
            }
            // getCount rules out an empty result, and moveToNext steps from before-first onto the
            // first row. Only that row is read, since _id is the primary key.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                int columnIdIndex, columnPhoneNumberIndex, columnCallTimeIndex, columnOccurrenceIndex,
                        columnTotalIndex, columnLastUpdateIndex, columnEnabledIndex, columnCustomIndex,
                        columnDaysEnabledIndex;
                int id, occurrence, total, isEnabled, isCustom;
                long callTime, lastUpdate;
                String phoneNumber, daysOnOff[];
                columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
                columnPhoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
                columnCallTimeIndex = cursor.getColumnIndex(COLUMN_CALL_TIME);
                columnOccurrenceIndex = cursor.getColumnIndex(COLUMN_OCCURRENCE);
                columnTotalIndex = cursor.getColumnIndex(COLUMN_TOTAL);
                columnLastUpdateIndex = cursor.getColumnIndex(COLUMN_LAST_UPDATED);
                columnEnabledIndex = cursor.getColumnIndex(COLUMN_ENABLED);
                columnCustomIndex = cursor.getColumnIndex(COLUMN_CUSTOM);
                columnDaysEnabledIndex = cursor.getColumnIndex(COLUMN_DAYS_ENABLED);
                id = cursor.getInt(columnIdIndex);
                phoneNumber = cursor.getString(columnPhoneNumberIndex);
                callTime = cursor.getLong(columnCallTimeIndex);
                occurrence = cursor.getInt(columnOccurrenceIndex);
                total = cursor.getInt(columnTotalIndex);
                lastUpdate = cursor.getLong(columnLastUpdateIndex);
                isEnabled = cursor.getInt(columnEnabledIndex);
                isCustom = cursor.getInt(columnCustomIndex);
                // On a NULL day column, getString returns null and this split throws. Control
                // lands in the catch before model is assigned, so the method returns null.
                daysOnOff = cursor.getString(columnDaysEnabledIndex).split(",");
                model = new RecommendationModel(id, phoneNumber);
                model.setCallTime(callTime);
                model.setOccurrence(occurrence);
                model.setTotal(total);
                model.setLastUpdated(lastUpdate);
                model.setEnabled(isEnabled == 1);
                model.setCustom(isCustom == 1);
                for (int i = 0; i < daysOnOff.length; i++) {
                    model.setDaysOnOffValue(i, daysOnOff[i].equals("1"));
                }
                // Reset after all the setters have run, so the returned model starts with its
                // dirty flag false whatever those setters did to it.
                model.setDirty(false);
            }

        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }finally {
            // Closing in finally releases the cursor on every path, including after an exception.
            if (cursor != null){
                cursor.close();
            }
        }
        return model;
    }

    @Override
    public RecommendationModel fetch() {
        // Always returns null; this no-argument form of the contract selects nothing.
        return null;
    }

    /**
     * Shared reader for fetchReminders and fetchAll. It queries every column (null projection)
     * with the given selection and maps each row to a model; a null where with null args returns
     * the whole table. The list is never null: it is empty when the database is missing or closed
     * or nothing matches. If one row throws, for example on a NULL day column, the models mapped
     * before it are still returned.
     */
    private List<RecommendationModel> getRemindersList(String where, String[] args){
        List<RecommendationModel> recommendationList = new ArrayList<RecommendationModel>();
        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        String phoneNumber;
        long callTime , lastUpdate;
        String[] daysOnOff;
        int occurrence , total, isEnabled , isCustom , id;
        RecommendationModel recommendationModel;
        int columnPhoneNumberIndex, columnCallTimeIndex, columnOccurrenceIndex, columnTotalIndex
                ,columnLastUpdateIndex,columnEnabledIndex , columnCustomIndex ,columnIdIndex
                , columnDaysEnabledIndex;
        try {

            if (db != null) {
                if (db.isOpen()) {
                    cursor = db.query(TABLE_NAME, null, where, args,
                            null, null, null);
                }
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    // Indexes are looked up by name on each row, so the mapping does not depend on
                    // the order of the table's columns.
                    columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
                    columnPhoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
                    columnCallTimeIndex = cursor.getColumnIndex(COLUMN_CALL_TIME);
                    columnOccurrenceIndex = cursor.getColumnIndex(COLUMN_OCCURRENCE);
                    columnTotalIndex = cursor.getColumnIndex(COLUMN_TOTAL);
                    columnLastUpdateIndex = cursor.getColumnIndex(COLUMN_LAST_UPDATED);
                    columnEnabledIndex = cursor.getColumnIndex(COLUMN_ENABLED);
                    columnCustomIndex = cursor.getColumnIndex(COLUMN_CUSTOM);
                    columnDaysEnabledIndex = cursor.getColumnIndex(COLUMN_DAYS_ENABLED);
                    id = cursor.getInt(columnIdIndex);
                    phoneNumber = cursor.getString(columnPhoneNumberIndex);
                    callTime = cursor.getLong(columnCallTimeIndex);
                    occurrence = cursor.getInt(columnOccurrenceIndex);
                    total = cursor.getInt(columnTotalIndex);
                    lastUpdate = cursor.getLong(columnLastUpdateIndex);
                    isEnabled = cursor.getInt(columnEnabledIndex);
                    isCustom = cursor.getInt(columnCustomIndex);
                    daysOnOff = cursor.getString(columnDaysEnabledIndex).split(",");
                    recommendationModel = new RecommendationModel(id, phoneNumber);
                    recommendationModel.setCallTime(callTime);
                    recommendationModel.setOccurrence(occurrence);
                    recommendationModel.setTotal(total);
                    recommendationModel.setLastUpdated(lastUpdate);
                    recommendationModel.setEnabled(isEnabled == 1);
                    recommendationModel.setCustom(isCustom == 1);
                    for (int i = 0; i < daysOnOff.length; i++) {
                        recommendationModel.setDaysOnOffValue(i, daysOnOff[i].equals("1"));
                    }
                    recommendationModel.setDirty(false);
                    recommendationList.add(recommendationModel);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return  recommendationList;

    }


    /**
     * Binds "1" for custom rows and "0" for the rest. SQLite applies the column's INTEGER affinity
     * to the bound text, so the two compare as numbers.
     */
    public List<RecommendationModel> fetchReminders(boolean isCustom){

        String where = COLUMN_CUSTOM + "=?";
        String[] args = new String[1];
        if(isCustom){
            args[0] = "1";
        }else{
            args[0] = "0";
        }

        return getRemindersList(where,args);
    }

    @Override
    public List<RecommendationModel> fetchAll() {
        // A null selection with null arguments returns every row.
        return getRemindersList(null,null);
    }


    /**
     * The flag is matched against the enabled column: true selects rows with enabled = 1, false
     * those with 0. Each matching row is mapped as in getRemindersList, with all nine columns
     * named in the projection.
     */
    public List<RecommendationModel> fetchAutoGenerateds(boolean isAutoGenerated) {

        String[] projection = {COLUMN_ID, COLUMN_PHONE_NUMBER, COLUMN_CALL_TIME, COLUMN_OCCURRENCE, COLUMN_TOTAL, COLUMN_LAST_UPDATED, COLUMN_ENABLED, COLUMN_CUSTOM, COLUMN_DAYS_ENABLED};
        String WHERE = COLUMN_ENABLED + "=? ";
        String[] WHERE_ARGS = {String.valueOf(isAutoGenerated ? 1 : 0)};
        List<RecommendationModel> recommendationList = new ArrayList<RecommendationModel>();
        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        RecommendationModel recommendationModel = null;
        String phoneNumber;
        long callTime , lastUpdate;
        String[] daysOnOff;
        int occurrence , total, isEnabled , isCustom , id;
        int columnPhoneNumberIndex, columnCallTimeIndex, columnOccurrenceIndex, columnTotalIndex
                ,columnLastUpdateIndex,columnEnabledIndex , columnCustomIndex ,columnIdIndex
                , columnDaysEnabledIndex;
        try {

            if (db != null) {
                if (db.isOpen()) {
                    cursor = db.query(TABLE_NAME, projection, WHERE, WHERE_ARGS,
                            null, null, null);
                }
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
                    columnPhoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
                    columnCallTimeIndex = cursor.getColumnIndex(COLUMN_CALL_TIME);
                    columnOccurrenceIndex = cursor.getColumnIndex(COLUMN_OCCURRENCE);
                    columnTotalIndex = cursor.getColumnIndex(COLUMN_TOTAL);
                    columnLastUpdateIndex = cursor.getColumnIndex(COLUMN_LAST_UPDATED);
                    columnEnabledIndex = cursor.getColumnIndex(COLUMN_ENABLED);
                    columnCustomIndex = cursor.getColumnIndex(COLUMN_CUSTOM);
                    columnDaysEnabledIndex = cursor.getColumnIndex(COLUMN_DAYS_ENABLED);
                    id = cursor.getInt(columnIdIndex);
                    phoneNumber = cursor.getString(columnPhoneNumberIndex);
                    callTime = cursor.getLong(columnCallTimeIndex);
                    occurrence = cursor.getInt(columnOccurrenceIndex);
                    total = cursor.getInt(columnTotalIndex);
                    lastUpdate = cursor.getLong(columnLastUpdateIndex);
                    isEnabled = cursor.getInt(columnEnabledIndex);
                    isCustom = cursor.getInt(columnCustomIndex);
                    daysOnOff = cursor.getString(columnDaysEnabledIndex).split(",");
                    recommendationModel = new RecommendationModel(id, phoneNumber);
                    recommendationModel.setCallTime(callTime);
                    recommendationModel.setOccurrence(occurrence);
                    recommendationModel.setTotal(total);
                    recommendationModel.setLastUpdated(lastUpdate);
                    recommendationModel.setEnabled(isEnabled == 1);
                    recommendationModel.setCustom(isCustom == 1);
                    for (int i = 0; i < daysOnOff.length; i++) {
                        recommendationModel.setDaysOnOffValue(i, daysOnOff[i].equals("1"));
                    }
                    recommendationModel.setDirty(false);
                    recommendationList.add(recommendationModel);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return  recommendationList;
    }


    /**
     * Writes only call time, last_updated, enabled and the day string, so the stored phone number,
     * occurrence, total and custom keep their values. A model without a positive id goes to insert
     * instead, which writes all columns and assigns the id.
     */
    @Override
    public void edit(RecommendationModel model) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_CALL_TIME,model.getCallTime());
        values.put(COLUMN_LAST_UPDATED,model.getLastUpdated());
        values.put(COLUMN_ENABLED, model.isEnabled() ? 1 : 0);

        // Uses the same encoding as insert, so rows written by either method decode the same way.
        String daysOnOffValue = "";
        for(boolean dayOnOff : model.getReminderDays()){
            if(Utilities.isEmpty(daysOnOffValue)) {
                daysOnOffValue = dayOnOff ? "1" : "0";
            }else{
                daysOnOffValue = daysOnOffValue + "," + (dayOnOff ? "1" : "0");
            }
        }
        values.put(COLUMN_DAYS_ENABLED, daysOnOffValue);

        SQLiteDatabase db = SQLHelper.getDatabase();
        if(db != null) {
            // The null check guards only this choice; insert looks up the database again on its
            // own.
            if (model.getRecommendationId() > 0)
                db.update(TABLE_NAME, values, COLUMN_ID + "=? ",new String[]{String.valueOf(model.getRecommendationId())});
            else
                insert(model);
        }
    }

    /**
     * Deletes rows that are disabled (enabled = 0) and whose last_updated is earlier than 28 days
     * before now. Enabled rows are kept whatever their age. A NULL last_updated makes the
     * comparison NULL, so those rows stay too. Exceptions are logged, not thrown.
     */
    public void purgeOldReminders(){

        try
        {
            SQLiteDatabase db = SQLHelper.getDatabase();
            if (db != null) {
                if (db.isOpen()) {

                    String WHERE = COLUMN_ENABLED+ "=? AND "+ COLUMN_LAST_UPDATED+"<? ";

                    Calendar cal = Calendar.getInstance();
                    // Calendar keeps the wall-clock time while moving back across month and year
                    // boundaries. Away from a daylight-saving change, the cutoff is now minus 28 ×
                    // 86,400,000 = 2,419,200,000 ms.
                    cal.add(Calendar.DAY_OF_MONTH,-28);
                    long lastXDaysMillis = cal.getTimeInMillis();

                    // Both values are bound as text; the INTEGER affinity of the two columns makes
                    // both comparisons numeric.
                    String[] WHERE_ARGS = {"0",String.valueOf(lastXDaysMillis)};

                    db.delete(TABLE_NAME, WHERE
                            , WHERE_ARGS);

                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }


    }

    /**
     * Removes the row whose _id equals the model's id, so a model holding 0 or -1 deletes nothing
     * unless a row carries that id. Exceptions are printed and logged, not thrown.
     */
    @Override
    public void delete(RecommendationModel model) {

        try
        {
            SQLiteDatabase db = SQLHelper.getDatabase();
            if (db != null) {
                if (db.isOpen()) {
                    db.delete(TABLE_NAME, COLUMN_ID + "=? "
                            , new String[]{String.valueOf(model.getRecommendationId())});

                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }



    }


    /**
     * Reads only enabled rows from the given handle and builds models with id 0 and custom set to
     * true. Total and last_updated are not projected, so the models keep their starting values for
     * those fields. Because of id 0, insert or insertForUpgrade adds each model as a new row
     * instead of updating the row it came from.
     */
    public List<RecommendationModel> fetchRecommendationListForUpgrade(SQLiteDatabase db) {

        String[] projection = {COLUMN_PHONE_NUMBER, COLUMN_CALL_TIME, COLUMN_OCCURRENCE, COLUMN_DAYS_ENABLED, COLUMN_ENABLED, COLUMN_ID};
        String WHERE = COLUMN_ENABLED + "=? ";
        String[] WHERE_ARGS = {String.valueOf(1)};
        List<RecommendationModel> recommendationList = new ArrayList<RecommendationModel>();
        Cursor cursor = null;

        RecommendationModel recommendationModel = null;
        String phoneNumber;
        long callTime;
        String[] daysOnOff;
        int occurrence , isEnabled;
        int columnPhoneNumberIndex, columnCallTimeIndex, columnOccurrenceIndex
                ,columnEnabledIndex
                , columnDaysEnabledIndex;
        try {

            if (db != null) {
                if (db.isOpen()) {
                    cursor = db.query(TABLE_NAME, projection, WHERE, WHERE_ARGS,
                            null, null, null);
                }
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    columnPhoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
                    columnCallTimeIndex = cursor.getColumnIndex(COLUMN_CALL_TIME);
                    columnOccurrenceIndex = cursor.getColumnIndex(COLUMN_OCCURRENCE);
                    columnEnabledIndex = cursor.getColumnIndex(COLUMN_ENABLED);
                    columnDaysEnabledIndex = cursor.getColumnIndex(COLUMN_DAYS_ENABLED);
                    phoneNumber = cursor.getString(columnPhoneNumberIndex);
                    callTime = cursor.getLong(columnCallTimeIndex);
                    occurrence = cursor.getInt(columnOccurrenceIndex);
                    isEnabled = cursor.getInt(columnEnabledIndex);
                    daysOnOff = cursor.getString(columnDaysEnabledIndex).split(",");
                    recommendationModel = new RecommendationModel(0, phoneNumber);
                    recommendationModel.setCallTime(callTime);
                    recommendationModel.setOccurrence(occurrence);
                    recommendationModel.setEnabled(isEnabled == 1);
                    // Set to true for every model whatever the stored value, since custom is not
                    // in the projection.
                    recommendationModel.setCustom(true);
                    for (int i = 0; i < daysOnOff.length; i++) {
                        recommendationModel.setDaysOnOffValue(i, daysOnOff[i].equals("1"));
                    }
                    recommendationModel.setDirty(false);
                    recommendationList.add(recommendationModel);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return  recommendationList;
    }


    /**
     * Filters on the enabled column like fetchAutoGenerateds, and reads id, last_updated and
     * custom. Total is not projected, so the returned models keep the total they start with.
     */
    public List<RecommendationModel> fetchRecommendationList(boolean enabled) {

        String[] projection = {COLUMN_PHONE_NUMBER, COLUMN_CALL_TIME, COLUMN_OCCURRENCE, COLUMN_DAYS_ENABLED, COLUMN_ENABLED,COLUMN_LAST_UPDATED,COLUMN_CUSTOM,COLUMN_ID};
        String WHERE = COLUMN_ENABLED + "=? ";
        String[] WHERE_ARGS = {String.valueOf(enabled ? 1 : 0)};
        List<RecommendationModel> recommendationList = new ArrayList<RecommendationModel>();
        Cursor cursor = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        RecommendationModel recommendationModel = null;
        String phoneNumber;
        long callTime;
        String[] daysOnOff;
        int occurrence , isEnabled , isCustomlocal;
        int columnPhoneNumberIndex, columnCallTimeIndex, columnOccurrenceIndex
                ,columnLastUpdateIndex,columnEnabledIndex , columnCustomIndex ,columnIdIndex
                , columnDaysEnabledIndex;
        try {

            if (db != null) {
                if (db.isOpen()) {
                    cursor = db.query(TABLE_NAME, projection, WHERE, WHERE_ARGS,
                            null, null, null);
                }
            }
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {

                    columnPhoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
                    columnCallTimeIndex = cursor.getColumnIndex(COLUMN_CALL_TIME);
                    columnOccurrenceIndex = cursor.getColumnIndex(COLUMN_OCCURRENCE);
                    columnEnabledIndex = cursor.getColumnIndex(COLUMN_ENABLED);
                    columnCustomIndex = cursor.getColumnIndex(COLUMN_CUSTOM);
                    columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
                    columnLastUpdateIndex = cursor.getColumnIndex(COLUMN_LAST_UPDATED);
                    columnDaysEnabledIndex = cursor.getColumnIndex(COLUMN_DAYS_ENABLED);
                    phoneNumber = cursor.getString(columnPhoneNumberIndex);
                    callTime = cursor.getLong(columnCallTimeIndex);
                    occurrence = cursor.getInt(columnOccurrenceIndex);
                    isEnabled = cursor.getInt(columnEnabledIndex);
                    isCustomlocal = cursor.getInt(columnCustomIndex);
                    int recomendation_id = cursor.getInt(columnIdIndex);
                    long last_update_time = cursor.getLong(columnLastUpdateIndex);
                    daysOnOff = cursor.getString(columnDaysEnabledIndex).split(",");
                    recommendationModel = new RecommendationModel(recomendation_id, phoneNumber);
                    recommendationModel.setCallTime(callTime);
                    recommendationModel.setLastUpdated(last_update_time);
                    recommendationModel.setOccurrence(occurrence);
                    recommendationModel.setEnabled(isEnabled == 1);
                    recommendationModel.setCustom(isCustomlocal==1);
                    for (int i = 0; i < daysOnOff.length; i++) {
                        recommendationModel.setDaysOnOffValue(i, daysOnOff[i].equals("1"));
                    }
                    recommendationModel.setDirty(false);
                    recommendationList.add(recommendationModel);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error(e.getMessage());
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return recommendationList;
    }

    /**
     * Names each column with its type. phone_number is NOT NULL; day_enabled, occurrence, total
     * and last_updated have no default, so they are NULL when an insert leaves them out. IF NOT
     * EXISTS makes the statement a no-op on an existing table. The info message is logged on every
     * call.
     */
    @Override
    public String getCreateTableSQL() {
        Logger.info("create Reccomendation table SQL ");
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + COLUMN_ID + " INTEGER"
                + " PRIMARY KEY  AUTOINCREMENT  NOT NULL  DEFAULT 1" + ","
                + COLUMN_PHONE_NUMBER + " TEXT" + " NOT NULL" + ","
                + COLUMN_CALL_TIME + " INTEGER" + " DEFAULT 0" + ","
                + COLUMN_ENABLED + " INTEGER" + " DEFAULT 0" + ","
                + COLUMN_CUSTOM + " INTEGER" + " DEFAULT 0" + ","
                + COLUMN_DAYS_ENABLED + " TEXT" + ","
                + COLUMN_OCCURRENCE + " INTEGER" + ","
                + COLUMN_TOTAL + " INTEGER" + ","
                + COLUMN_LAST_UPDATED + " INTEGER"
                + ")";
    }
    /**
     * Drops the table with all its rows; IF EXISTS keeps the statement from failing when the table
     * is absent.
     */
    public String getDeleteTableSQL() {

        return "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}
