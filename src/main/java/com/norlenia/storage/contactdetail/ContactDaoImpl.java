/*
 * Keeps contact details in the saved_contacts SQLite table, keyed by phone number. insert builds
 * ContentValues from a ContactModel, then counts the rows for that number to choose between update
 * and insert, so repeated calls for one number keep a single row. fetch(String) gets a cursor from
 * getQueryCursor, reads the one matching row and maps it back into a ContactModel, turning null
 * text columns into empty strings. getCreateTableSQL gives the DDL for the table these methods
 * read and write.
 */
package com.norlenia.storage.contactdetail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.util.List;

public class ContactDaoImpl implements BaseDao<ContactModel, String> {

    /**
     * Phone number, spam score, timestamp and block_count are always put. The other text fields
     * are put only when they are non-null and non-empty. On the update path, a column that is not
     * in the ContentValues keeps its stored value, so an empty last name leaves an earlier
     * last_name unchanged.
     */
    @Override
    public void insert(ContactModel objectToAdd) {
        Logger.info("ContactDaoImpl:: insert " + objectToAdd.getPhoneNumber());
        ContentValues cv = new ContentValues();
        cv.put("phone_number", objectToAdd.getPhoneNumber());
        if (objectToAdd.getFirstName() != null && !objectToAdd.getFirstName().equals("")) {
            cv.put("first_name", objectToAdd.getFirstName());
        }
        if (objectToAdd.getLastName() != null && !objectToAdd.getLastName().equals("")) {
            cv.put("last_name", objectToAdd.getLastName());
        }
        String[] emailIds = objectToAdd.getEmailId();
        if (emailIds != null && emailIds.length > 0) {
            // The emails are joined with ", ", and fetch splits the stored text on the same
            // separator, so the two strings must stay in step.
            cv.put("emails", Utilities.
                    convertArrayToString(emailIds, ", "));
        }
        cv.put("spammer", objectToAdd.getSpamScore());

        if (objectToAdd.getProvider() != null && !objectToAdd.getProvider().equals("")) {
            cv.put("provider", objectToAdd.getProvider());
        }
        if (objectToAdd.getCity() != null && !objectToAdd.getCity().equals("")) {
            cv.put("city", objectToAdd.getCity());
        }
        if (objectToAdd.getCircle() != null && !objectToAdd.getCircle().equals("")) {
            cv.put("circle", objectToAdd.getCircle());
        }
        // The timestamp is reset to the current wall-clock milliseconds on every insert or update,
        // so it records the last write rather than the first.
        long timeStamp = System.currentTimeMillis();
        cv.put("timestamp", timeStamp);
        cv.put("block_count", objectToAdd.getBlockCount());

        final SQLiteDatabase db = SQLHelper.getDatabase();
        // When the database is unavailable, nothing is written and no error reaches the caller.
        if (db != null) {
            String selectionClause = "phone_number=?";
            final String cnselectQuery = "select count(*) from "
                    + "saved_contacts" + " where " + selectionClause;

            Cursor mCursor = db.rawQuery(cnselectQuery, new String[]{objectToAdd.getPhoneNumber()});

            // A null count cursor also skips the write entirely.
            if (mCursor != null) {
                int mCount = 0;
                // An empty result leaves mCount at 0, which sends the contact down the insert
                // path.
                if (mCursor.moveToFirst()) {
                    mCount = mCursor.getInt(0);
                }
                mCursor.close();

                // Update the existing row for this number, otherwise add a new one
                if (mCount > 0) {
                    db.update("saved_contacts", cv,
                            "phone_number=?",
                            new String[]{objectToAdd.getPhoneNumber()});
                } else {
                    db.insert("saved_contacts", null, cv);
                }
            }
        }
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create Contact- Detail table SQL ");
        // phone_number is the primary key, which is why insert checks for an existing row before
        // calling db.insert. spammer, timestamp and block_count default to 0 when a row omits
        // them. IF NOT EXISTS lets this run on every start without failing.
        StringBuilder createAppTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append
                ("saved_contacts")
                .append(" (").append("phone_number").append(TEXT_TYPE)
                .append(" PRIMARY KEY NOT NULL").append(COMMA_SEP)
                .append("first_name").append(TEXT_TYPE)
                .append(COMMA_SEP).append("last_name").append(TEXT_TYPE)
                .append(COMMA_SEP).append("emails").append(TEXT_TYPE)
                .append(COMMA_SEP).append("spammer").append(INTEGER_TYPE)
                .append(" DEFAULT 0").append(COMMA_SEP).append("provider")
                .append(TEXT_TYPE)
                .append(COMMA_SEP).append("city").append(TEXT_TYPE)
                .append(COMMA_SEP).append("circle").append(TEXT_TYPE)
                .append(COMMA_SEP).append("timestamp").append(INTEGER_TYPE)
                .append(" DEFAULT 0")
                .append(COMMA_SEP).append("block_count").append(INTEGER_TYPE)
                .append(" DEFAULT 0").append(")");
        return createAppTable.toString();

    }

    @Override
    public void edit(ContactModel objectToEdit) {

    }

    @Override
    public ContactModel fetch() {
        return null;
    }

    /**
     * QueryCursor.
     *
     * @param selectPhoneNumber phone number to look up
     * @return cursor, or null if the database is unavailable or the query failed
     */
    private Cursor getQueryCursor(String selectPhoneNumber) {
        // Returns null when the database is null or closed, or when the query throws; the
        // exception is logged and swallowed. A non-null cursor must be closed by the caller.
        String selectionClause = "phone_number=? ";
        String[] projection = {"phone_number",
                "first_name", "last_name",
                "city", "circle",
                "provider", "emails",
                "spammer", "timestamp",
                "block_count"};
        String[] selectionArgs = {selectPhoneNumber};

        SQLiteDatabase db = SQLHelper.getDatabase();
        Cursor c = null;
        try {
            if (db != null && db.isOpen()) {
                c = SQLHelper.getDatabase().query("saved_contacts",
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
     * @param objectToFetch phone number
     * @return saved contact, or null if none is found
     */
    @Override
    public ContactModel fetch(String objectToFetch) {
        Logger.info("ContactDaoImpl:: fetch " + objectToFetch);

        // Only the first row is read; because phone_number is the primary key, at most one row can
        // match.
        Cursor c = getQueryCursor(objectToFetch);
        try {
            if (c != null && c.moveToFirst()) {
                int trackFirstNameIndex = c.getColumnIndex("first_name");
                int trackLastNameIndex = c.getColumnIndex("last_name");
                int trackCityIndex = c.getColumnIndex("city");
                int trackCirclenIndex = c.getColumnIndex("circle");
                int trackProviderIndex = c.getColumnIndex("provider");
                int trackEmaiIndex = c.getColumnIndex("emails");
                int trackSpamIndex = c.getColumnIndex("spammer");
                int trackTimeStampIndex = c.getColumnIndex("timestamp");
                int trackBlockCountIndex = c.getColumnIndex("block_count");
                String firstName = c.getString(trackFirstNameIndex);
                String lastName = c.getString(trackLastNameIndex);
                String city = c.getString(trackCityIndex);
                String circle = c.getString(trackCirclenIndex);
                String provider = c.getString(trackProviderIndex);
                String emailIds = c.getString(trackEmaiIndex);
                // spammer is read back as a float to match the model's spam score type.
                float spamScore = c.getFloat(trackSpamIndex);
                long usedTimeStamp = c.getLong(trackTimeStampIndex);
                long blockCount = c.getLong(trackBlockCountIndex);

                ContactModel contactDetailModel = new ContactModel();
                contactDetailModel.setPhoneNumber(objectToFetch);
                // Null text columns become "", so callers get empty strings rather than nulls for
                // these fields.
                contactDetailModel.setFirstName(firstName != null ? firstName : "");
                contactDetailModel.setLastName(lastName != null ? lastName : "");
                contactDetailModel.setCity(city != null ? city : "");
                contactDetailModel.setCircle(circle != null ? circle : "");
                contactDetailModel.setProvider(provider != null ? provider : "");
                contactDetailModel.setBlockCount(blockCount);
                // The emails field is left unset when the stored text is empty, so the model keeps
                // its own default in that case.
                if (!Utilities.isEmpty(emailIds)) {
                    contactDetailModel.setEmailId(Utilities.
                            convertStringToArray(emailIds, ", "));
                }
                contactDetailModel.setSpamScore(spamScore);
                contactDetailModel.setUsedTimeStamp(usedTimeStamp);
                Logger.info("ContactDaoImpl:: fetch  sucess" + objectToFetch + ":firstName:" + firstName);
                return contactDetailModel;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        } finally {
            // The finally block closes the cursor on every path, including the early return of the
            // built model.
            if (c != null) {
                c.close();
            }
        }
        // Reached when no row matches, the database is unavailable or reading threw.
        return null;

    }

    @Override
    public void delete(ContactModel objectToDelete) {

    }

    @Override
    public List<ContactModel> fetchAll() {
        return null;
    }
}
