/*
 * Saves and reads call-summary records in the SQLite table hoodle: start and end time, incoming
 * and outgoing call counts and durations, type, nirvana time, score, and a list of TopContactModel
 * stored as Gson JSON text. insert always appends a new row. fetch(String) and delete select rows
 * by start_time, and fetchAll returns every row in _id order as a queue. The JSON round trip
 * depends on insert and both readers using the same ArrayList<TopContactModel> TypeToken type.
 */
package com.norlenia.storage.hoodle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norlenia.logger.Logger;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.TopContactModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HoodleDaoImpl implements BaseDao<HoodleDataModel, String> {


    /**
     * Unlike the contact insert, this does no existence check and start_time has no unique
     * constraint. Inserting the same start time twice therefore gives two rows, and fetch then
     * returns whichever matching row the query yields first.
     */
    @Override
    public void insert(HoodleDataModel objectToAdd) {
        Logger.info("HoodleDaoImpl:: insert start " + objectToAdd.getStartTime());
        ContentValues cv = new ContentValues();
        cv.put("start_time", objectToAdd.getStartTime());
        cv.put("end_time", objectToAdd.getEndTime());

        ArrayList<TopContactModel> topContactModelArrayList = objectToAdd.getTopContacts();
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise drop. This lets Gson write and later rebuild TopContactModel entries rather
        // than plain maps.
        Type listType = new TypeToken<ArrayList<TopContactModel>>() {
        }.getType();
        Gson gson = new Gson();
        String topContactsJsonData = gson.toJson(topContactModelArrayList, listType);

        // When Utilities.isEmpty reports the JSON as empty, top_contacts is not put and the column
        // stays NULL; the readers then skip parsing it.
        if (!Utilities.isEmpty(topContactsJsonData)) {
            cv.put("top_contacts", topContactsJsonData);
        }

        cv.put("total_incoming_count", objectToAdd.getNumOfIncomingCalls());
        cv.put("total_outgoing_count", objectToAdd.getNumOfOutgoingCalls());
        cv.put("total_incoming_duration", objectToAdd.getIncomingCallsDuration());
        cv.put("total_outgoing_duration", objectToAdd.getOutgoingCallsDuration());
        cv.put("hoodle_type", objectToAdd.getHoodleType());
        cv.put("nirvana_time", objectToAdd.getNirvanaTime());
        cv.put("hoodle_score", objectToAdd.getHoodleScore());

        final SQLiteDatabase db = SQLHelper.getDatabase();
        // A null database means the record is silently not stored.
        if (db != null) {
            db.insert("hoodle", null, cv);
        }
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create Hoodle table SQL ");
        // _id is an AUTOINCREMENT primary key, so ids grow with each insert, and fetchAll relies
        // on them for insertion order.
        StringBuilder createAppTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append
                ("hoodle")
                .append(" (").append("_id").append(INTEGER_TYPE)
                .append(" PRIMARY KEY  AUTOINCREMENT  NOT NULL  DEFAULT 1")
                .append(COMMA_SEP).append("start_time").append(INTEGER_TYPE)
                .append(COMMA_SEP).append("end_time").append(INTEGER_TYPE)
                .append(COMMA_SEP).append("hoodle_type").append(INTEGER_TYPE)
                .append(COMMA_SEP).append("total_incoming_count")
                .append(INTEGER_TYPE)
                .append(COMMA_SEP).append("total_outgoing_count")
                .append(INTEGER_TYPE)
                .append(COMMA_SEP).append("total_incoming_duration")
                .append(INTEGER_TYPE)
                .append(COMMA_SEP).append("total_outgoing_duration")
                .append(INTEGER_TYPE)
                .append(COMMA_SEP).append("top_contacts")
                .append(TEXT_TYPE)
                .append(COMMA_SEP).append("nirvana_time").append(INTEGER_TYPE)
                .append(COMMA_SEP).append("hoodle_score")
                .append(INTEGER_TYPE).append(")");
        return createAppTable.toString();

    }

    @Override
    public void edit(HoodleDataModel objectToEdit) {

    }

    @Override
    public HoodleDataModel fetch() {
        return null;
    }

    /**
     * QueryCursor.
     *
     * @param startTime - startTime of  hoodle
     * @return cursor
     */
    private Cursor getQueryCursor(String startTime) {
        // The start time comes in as text and is bound as a selection argument. Callers pass its
        // decimal form, as delete does with String.valueOf, for example "1500" for a start time of
        // 1500. Returns null when the database is null or closed, or when the query throws.
        String selectionClause = "start_time=? ";
        String[] projection = {"_id",
                "hoodle_type", "start_time",
                "end_time", "total_incoming_count",
                "total_outgoing_count", "total_incoming_duration", "total_outgoing_duration",
                "top_contacts", "nirvana_time",
                "hoodle_score"};
        String[] selectionArgs = {startTime};

        SQLiteDatabase db = SQLHelper.getDatabase();
        Cursor c = null;
        try {
            if (db != null && db.isOpen()) {
                c = db.query("hoodle",
                        projection, selectionClause, selectionArgs, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }

        return c;

    }

    /**
     * fetch.
     *
     * @param objectToFetch start time of the hoodle
     * @return saved hoodle, or null if none is found
     */
    @Override
    public HoodleDataModel fetch(String objectToFetch) {

        Cursor c = getQueryCursor(objectToFetch);
        try {
            // Only the first matching row is mapped, even if several rows share the start time.
            if (c != null && c.moveToFirst()) {
                int trackIndex = c.getColumnIndex("_id");
                int trackTypeIndex = c.getColumnIndex("hoodle_type");
                int trackStartTimeIndex = c.getColumnIndex("start_time");
                int trackEndTimeIndex = c.getColumnIndex("end_time");
                int trackInCountIndex = c.getColumnIndex("total_incoming_count");
                int tracOutCountIndex = c.getColumnIndex("total_outgoing_count");
                int trackInDurIndex = c.getColumnIndex("total_incoming_duration");
                int trackOutDurIndex = c.getColumnIndex("total_outgoing_duration");
                int trackTopConIndex = c.getColumnIndex("top_contacts");
                int trackNirIndex = c.getColumnIndex("nirvana_time");
                int trackScrIndex = c.getColumnIndex("hoodle_score");
                c.getInt(trackIndex);
                int hoodleType = c.getInt(trackTypeIndex);
                // Start and end times are read as long; the counts, durations, nirvana time and
                // score are read as int.
                long statTime = c.getLong(trackStartTimeIndex);
                long endTime = c.getLong(trackEndTimeIndex);
                int inCount = c.getInt(trackInCountIndex);
                int outCount = c.getInt(tracOutCountIndex);
                int inDuration = c.getInt(trackInDurIndex);
                int outDuration = c.getInt(trackOutDurIndex);
                String topText = c.getString(trackTopConIndex);
                int nirTime = c.getInt(trackNirIndex);
                int hoodleScore = c.getInt(trackScrIndex);

                HoodleDataModel hoodleDataModel = new HoodleDataModel();
                hoodleDataModel.setHoodleType(hoodleType);
                hoodleDataModel.setStartTime(statTime);
                hoodleDataModel.setEndTime(endTime);
                hoodleDataModel.setIncomingCallsDuration(inDuration);
                hoodleDataModel.setOutgoingCallsDuration(outDuration);
                hoodleDataModel.setNumOfIncomingCalls(inCount);
                hoodleDataModel.setNumOfOutgoingCalls(outCount);
                hoodleDataModel.setNirvanaTime(nirTime);
                hoodleDataModel.setHoodleScore(hoodleScore);
                // top_contacts is parsed only when non-empty, so a NULL column leaves the model's
                // top contacts at their default.
                if (!Utilities.isEmpty(topText)) {
                    Type listType = new TypeToken<ArrayList<TopContactModel>>() {
                    }.getType();
                    Gson gson = new Gson();
                    hoodleDataModel.setTopContacts((ArrayList<TopContactModel>) gson.fromJson(topText, listType));
                }

                return hoodleDataModel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        } finally {
            // The cursor is closed on every path, including the early return.
            if (c != null) {
                c.close();
            }
        }
        // Null means no row, no usable database or a failure while reading.
        return null;
    }

    @Override
    public void delete(HoodleDataModel objectToDelete) {
        // Removes every row whose start_time equals the model's start time. Any exception is
        // logged and swallowed, so the caller cannot tell whether the delete happened.
        SQLiteDatabase db = SQLHelper.getDatabase();
        Cursor c = null;
        try {
            if (db != null) {
                if (db.isOpen()) {
                    String selectionClause = "start_time=? ";
                    String[] projection = {"_id",
                            "start_time"};
                    // The long start time is turned into its decimal text, for example 1500
                    // becomes "1500", to bind against start_time.
                    String[] selectionArgs = {String.valueOf(objectToDelete.getStartTime())};
                    c = db.query("hoodle",
                            projection, selectionClause, selectionArgs, null, null, null);

                    if (c != null) {
                        if (c.moveToNext()) {
                            int trackIndex = c.getColumnIndex("_id");
                            c.getInt(trackIndex);
                        }
                    }
                    String deleteClause = "start_time=? ";
                    String[] deleteArgs = {String.valueOf(objectToDelete.getStartTime())};
                    // The delete runs whether or not the lookup cursor found a row; with no match
                    // it removes nothing.
                    db.delete("hoodle", deleteClause, deleteArgs);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        } finally {
            // The lookup cursor is closed here even when the delete throws.
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Queue<HoodleDataModel> fetchAll() {
        // The queue is returned even on failure, so callers get an empty queue rather than null
        // when the database is unavailable or the table is empty.
        Queue<HoodleDataModel> hoodleDataModelQueue = new ConcurrentLinkedQueue<>();

        String[] projection = {"_id",
                "start_time", "end_time",
                "hoodle_type", "total_incoming_count",
                "total_outgoing_count",
                "total_incoming_duration", "total_outgoing_duration",
                "top_contacts", "nirvana_time",
                "hoodle_score"};

        SQLiteDatabase db = SQLHelper.getDatabase();
        Cursor c = null;
        try {
            if (db != null && db.isOpen()) {
                // Ordering by _id ASC puts the oldest inserted row at the head of the queue.
                c = SQLHelper.getDatabase().query("hoodle",
                        projection, null, null, null, null, "_id ASC");
            }
            if (c != null) {
                // A fresh cursor sits before the first row, so the first moveToNext lands on row
                // one; the getCount check only skips the loop when there are no rows.
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        int trackIndex = c.getColumnIndex("_id");
                        int trackTypeIndex = c.getColumnIndex("hoodle_type");
                        int trackStartTimeIndex = c.getColumnIndex("start_time");
                        int trackEndTimeIndex = c.getColumnIndex("end_time");
                        int trackInCountIndex = c.getColumnIndex("total_incoming_count");
                        int tracOutCountIndex = c.getColumnIndex("total_outgoing_count");
                        int trackInDurIndex = c.getColumnIndex("total_incoming_duration");
                        int trackOutDurIndex = c.getColumnIndex("total_outgoing_duration");
                        int trackTopConIndex = c.getColumnIndex("top_contacts");
                        int trackNirIndex = c.getColumnIndex("nirvana_time");
                        int trackScrIndex = c.getColumnIndex("hoodle_score");
                        c.getInt(trackIndex);
                        int hoodleType = c.getInt(trackTypeIndex);
                        long statTime = c.getLong(trackStartTimeIndex);
                        long endTime = c.getLong(trackEndTimeIndex);
                        int inCount = c.getInt(trackInCountIndex);
                        int outCount = c.getInt(tracOutCountIndex);
                        int inDuration = c.getInt(trackInDurIndex);
                        int outDuration = c.getInt(trackOutDurIndex);
                        String topText = c.getString(trackTopConIndex);
                        int nirTime = c.getInt(trackNirIndex);
                        int hoodleScore = c.getInt(trackScrIndex);

                        HoodleDataModel hoodleDataModel = new HoodleDataModel();
                        hoodleDataModel.setHoodleType(hoodleType);
                        hoodleDataModel.setStartTime(statTime);
                        hoodleDataModel.setEndTime(endTime);
                        hoodleDataModel.setIncomingCallsDuration(inDuration);
                        hoodleDataModel.setOutgoingCallsDuration(outDuration);
                        hoodleDataModel.setNumOfIncomingCalls(inCount);
                        hoodleDataModel.setNumOfOutgoingCalls(outCount);
                        hoodleDataModel.setNirvanaTime(nirTime);
                        hoodleDataModel.setHoodleScore(hoodleScore);
                        // A malformed JSON text throws here, which ends the loop; the catch below
                        // logs it, and the rows already added are still returned.
                        if (!Utilities.isEmpty(topText)) {
                            Type listType = new TypeToken<ArrayList<TopContactModel>>() {
                            }.getType();
                            Gson gson = new Gson();
                            hoodleDataModel
                                    .setTopContacts((ArrayList<TopContactModel>)
                                            gson.fromJson(topText, listType));
                        }
                        // ConcurrentLinkedQueue is FIFO, so polling the result yields records in
                        // the same _id order as the query.
                        hoodleDataModelQueue.add(hoodleDataModel);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        } finally {
            // The cursor is closed on every path before the queue is returned.
            if (c != null) {
                c.close();
            }
        }
        return hoodleDataModelQueue;
    }
}
