/*
 * Persists the app's user profile in a SQLite table named user through SQLHelper's database. A
 * User is mapped to ContentValues for inserts and updates, and edit acts as an upsert by counting
 * rows first. fetch reads the first row back into the object from User.getInstance, turning the
 * stored flags back into booleans. Booleans are kept as the strings true and false, and the token
 * column is created but never written or read here.
 */
package com.norlenia.storage.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;

import java.util.List;

public class UserDaoImpl implements BaseDao<User, String> {
    @Override
    public String getCreateTableSQL() {
        StringBuilder builder = new StringBuilder();
        Logger.info("create User table SQL ");
        // _id is INTEGER PRIMARY KEY, so SQLite fills it from the rowid; the first row inserted
        // into an empty table gets 1, which edit's update targets.
        builder.append("CREATE TABLE IF NOT EXISTS ")
                .append("user")
                .append(" (").append("_id").append(" INTEGER")
                .append(" PRIMARY KEY")
                .append(",").append("token").append(" TEXT")
                .append(",").append("country_code").append(" TEXT")
                .append(",").append("phone_number").append(" TEXT")
                .append(",").append("email_id").append(" TEXT")
                .append(",").append("first_name").append(" TEXT")
                .append(",").append("last_name").append(" TEXT")
                .append(",").append("is_verified").append(" TEXT")
                .append(",").append("is_registered").append(" TEXT")
                .append(",").append("avatar_image").append(" BLOB")
                .append(",").append("gender").append(" INTEGER")
                .append(")");
        return builder.toString();
    }

    /**
     * Leaves out _id and token, so inserts get a generated id and updates keep the stored id and
     * token.
     */
    private ContentValues getContentValues(User user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("country_code", user.getCountryCode());
        contentValues.put("phone_number", user.getPhoneNumber());
        contentValues.put("email_id", user.getEmailId());
        contentValues.put("first_name", user.getFirstName());
        contentValues.put("last_name", user.getLastName());
        contentValues.put("is_verified", user.isVerified() ? "true" : "false");
        contentValues.put("is_registered", user.isRegistered() ? "true" : "false");
        contentValues.put("avatar_image", user.getAvatar());
        contentValues.put("gender", user.getUserGender());
        return contentValues;
    }

    @Override
    public void insert(User user) {
        ContentValues contentValues = getContentValues(user);

        // Does nothing without a database; each call adds a row with no check for an existing one,
        // while edit avoids duplicates.
        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            db.insert("user", null, contentValues);
        }
    }

    @Override
    public void edit(User user) {
        ContentValues contentValues = getContentValues(user);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select count(*) from ").append("user");
        SQLiteDatabase database = SQLHelper.getDatabase();
        if (database != null) {
            Cursor data = database.rawQuery(stringBuilder.toString(), null);
            int numItems = 0;
            if (data != null) {
                // An empty result counts as zero rows, which leads to an insert.
                numItems = data.moveToFirst() ? data.getInt(0) : 0;
                data.close();
            }
            // The table holds a single user row; update it if present, otherwise insert
            if (numItems > 0) {
                // Example: the first insert into an empty table got _id 1, so a later edit that
                // counts 1 row updates that row.
                String _ID = "1";
                String[] id = {_ID};
                if (database != null) {
                    database.update("user", contentValues,
                            "_id" + "=?", id);
                }
            } else {
                database.insert("user", null,
                        contentValues);
            }
        }
    }

    @Override
    public void delete(User user) {

    }

    @Override
    public User fetch(String s) {
        return null;
    }

    @Override
    public List<User> fetchAll() {
        return null;
    }

    /**
     * On an empty table the cursor is closed here and null is returned; otherwise
     * readUserFromCursor takes over closing it.
     */
    @Override
    public User fetch() {
        SQLiteDatabase db = SQLHelper.getDatabase();
        User user = null;
        Cursor cursor = db.rawQuery("SELECT * FROM " + "user", null);
        if (cursor != null && cursor.getCount() > 0) {
            user = readUserFromCursor(cursor);
        } else if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    /**
     * Any exception while reading the columns, such as a missing column from
     * getColumnIndexOrThrow, is logged and makes the method return null.
     */
    private User readUserFromCursor(Cursor cursor) {
        User user = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String countryCode = cursor.getString(cursor.getColumnIndexOrThrow("country_code"));
                String emailId = cursor.getString(cursor.getColumnIndexOrThrow("email_id"));
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
                // Only the exact text true written by getContentValues reads as true; any other
                // stored value reads as false.
                boolean isVerified = cursor.getString(cursor.getColumnIndexOrThrow("is_verified"))
                        .equals("true");
                boolean isRegistered = cursor.getString(cursor.getColumnIndexOrThrow("is_registered"))
                        .equals("true");
                byte[] avatar = cursor.getBlob(cursor.getColumnIndexOrThrow("avatar_image"));
                // The INTEGER column is narrowed to a byte, so values outside -128 to 127 wrap:
                // 300 becomes 44.
                byte gender = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("gender"));
                user = User.getInstance();
                user.setCountryCode(countryCode);
                user.setPhoneNumber(phoneNumber);
                user.setEmailId(emailId);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setVerified(isVerified);
                user.setRegistered(isRegistered);
                user.setAvatar(avatar);
                user.setGender(gender);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            // The cursor is closed on every path, so fetch must not use it after this call.
            if (cursor != null) {
                cursor.close();
            }
        }
        return user;
    }
}
