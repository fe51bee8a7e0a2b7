/*
 * Stores, for each contact id, the phone numbers synced from a social source and that source's
 * type, in the synched_contacts table built by getCreateTableSQL. updateSynchedContacts passes
 * each profile to updateSynchedData, which merges the profile's numbers into that contact's row or
 * inserts a new row. The read methods turn rows back into UserSocialProfile objects keyed by
 * contact id. Numbers are kept as one string separated by ", ", so writers and readers must use
 * the same separator. upgradeFacebookToV2 renames one social type value on a database handle
 * supplied by the caller.
 */
package com.norlenia.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchedContactsDao implements BaseDao<String, String>{

    @Override
    public String fetch() {
        return null;
    }

    @Override
    public String fetch(String param) {
        return null;
    }

    @Override
    public void insert(String number) {

    }

    /**
     * Merges a profile into the table by contact id. When a row exists, only sync_phone_number is
     * rewritten and social_type keeps its stored value. When no row exists, a full row is
     * inserted.
     */
    public void updateSynchedData(UserSocialProfile socialProfiles) {
        ContentValues values = new ContentValues();
        String contactId = socialProfiles.getContactId();
        String existingNumbers = null;
        SQLiteDatabase db = SQLHelper.getDatabase();
        if (db != null) {
            // Check if record is present or not.
            String selectQuery = "select * from " + "synched_contacts" +
                    " where " + "contact_id" + "=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{contactId});
            if (cursor != null) {
                // count comes from the whole result, but only the first row's numbers are read as
                // existingNumbers.
                int count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    existingNumbers = cursor.getString(cursor.getColumnIndex("sync_phone_number"));
                }
                cursor.close();

                List<String> phoneNumberList = socialProfiles.getPhoneNumbers();
                String phoneNums = "";
                int size = phoneNumberList.size();
                // A single number is stored as it is. Any other size goes through
                // Utilities.convertArrayToString with the same ", " separator the readers split
                // on.
                if (size == 1) {
                    phoneNums = phoneNumberList.get(0);
                } else {
                    String[] phoneNums1 = new String[size];
                    phoneNums1 = phoneNumberList.toArray(phoneNums1);
                    phoneNums = Utilities.convertArrayToString(phoneNums1, ", ");
                }
                if (count > 0) {
                    // Update
                    if (!Utilities.isEmpty(existingNumbers)) {
                        // The new numbers go first and the stored ones follow. For example, new
                        // "111" with stored "222, 333" becomes "111, 222, 333".
                        phoneNums += ", "+existingNumbers;
                    }
                    values.put("sync_phone_number", phoneNums);
                    db.update("synched_contacts", values, "contact_id" + "=?", new String[]{contactId});
                } else {
                    // Insert
                    values.put("contact_id", contactId);
                    // social_type is set only here, on insert, so a later profile with a different
                    // source type does not change it.
                    values.put("social_type", socialProfiles.getSourceType());
                    values.put("sync_phone_number", phoneNums);
                    db.insert("synched_contacts", null, values);
                }
            }
        }
    }

    public void updateSynchedContacts(Map<String, UserSocialProfile> profiles) {
        // The map keys are ignored; each profile supplies its own contact id.
        for (UserSocialProfile profile :profiles.values()) {
            updateSynchedData(profile);
        }
    }

    @Override
    public void edit(String param) {

    }

    @Override
    public void delete(String contactId) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        try{
            // The delete runs in a transaction, so a SQLException is logged and the delete is
            // rolled back. Every row with that contact id is removed.
            db.beginTransaction();
            db.delete("synched_contacts", "contact_id =? ", new String[]{contactId});
            db.setTransactionSuccessful();
        } catch (SQLException e){
            Logger.error(e.getMessage(),e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public List<String> fetchAll() {
        return null;
    }

    @Override
    public String getCreateTableSQL() {
        Logger.info("create synched contact Detail table SQL ");
        // contact_id has no unique constraint, so one row per contact depends on updateSynchedData
        // checking for an existing row before inserting.
        StringBuilder buf = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS ").append("synched_contacts")
                .append(" (").append("_id").append(" INTEGER").append(" PRIMARY KEY AUTOINCREMENT").append(",")
                .append("contact_id").append(" TEXT").append(" DEFAULT NULL").append(",")
                .append("sync_phone_number").append(" TEXT").append(" DEFAULT NULL").append(",")
                .append("social_type").append(" TEXT").append(" DEFAULT NULL").
                append(
                        ")");
        return buf.toString();
    }

    public Map<String, UserSocialProfile> getSynchedContacts() {
        SQLiteDatabase db = SQLHelper.getDatabase();
        Map<String, UserSocialProfile> socialProfileHashMap = new HashMap<String, UserSocialProfile>();
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from " + "synched_contacts" +
                    " DESC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UserSocialProfile socialProfile = new UserSocialProfile();
                    String contact_Id  = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String phoneNumberSync = cursor.getString(cursor.getColumnIndex("sync_phone_number"));
                    String socialType = cursor.getString(cursor.getColumnIndex("social_type"));
                    // The array is copied into an ArrayList because Arrays.asList returns a
                    // fixed-size list, and this copy lets callers add or remove numbers.
                    socialProfile.setPhoneNumbers(new ArrayList<String>(Arrays.asList(Utilities.convertStringToArray(phoneNumberSync, ", "))));
                    socialProfile.setContactId(contact_Id);
                    socialProfile.setSourceType(socialType);
                    // If several rows share a contact id, the row read last replaces the earlier
                    // ones in the map.
                    socialProfileHashMap.put(contact_Id, socialProfile);
                }
                cursor.close();
            }
        }
        return socialProfileHashMap;
    }

    public Map<String, UserSocialProfile> getSynchedContactsForSocialType(String socialType) {
        SQLiteDatabase db = SQLHelper.getDatabase();
        Map<String, UserSocialProfile> socialProfileHashMap = new HashMap<String, UserSocialProfile>();
        if (db != null) {

            Cursor cursor = null;
            try {
                // Only rows whose social_type equals the argument are read. The filter is an exact
                // match, not LIKE.
                cursor = db.query("synched_contacts", null, "social_type =? ", new String[]{socialType}, null, null, null);
                if (null == cursor) {
                    // The finally block still runs on this early return, and its null check skips
                    // closing.
                    return socialProfileHashMap;
                }

                while (cursor.moveToNext()) {
                    UserSocialProfile socialProfile = new UserSocialProfile();
                    String contact_Id = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String phoneNumberSync = cursor.getString(cursor.getColumnIndex("sync_phone_number"));
                    String socialType1 = cursor.getString(cursor.getColumnIndex("social_type"));
                    socialProfile.setPhoneNumbers(new ArrayList<String>(Arrays.asList(Utilities.convertStringToArray(phoneNumberSync, ", "))));
                    socialProfile.setContactId(contact_Id);
                    socialProfile.setSourceType(socialType1);
                    socialProfileHashMap.put(contact_Id, socialProfile);
                }
            }catch (SQLException e){
                // On error the map is returned holding whatever rows were read before the failure.
                Logger.error(e.getMessage(),e);
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }

        }

        return socialProfileHashMap;
    }


    /**
     * Uses the database passed in rather than SQLHelper.getDatabase. Every row with social_type
     * "FACEBOOK" becomes "FACEBOOK_V2", so running it again finds no rows to change.
     */
    public void upgradeFacebookToV2(SQLiteDatabase db){
        if(db != null){
            try{
                ContentValues values = new ContentValues();
                values.put("social_type", "FACEBOOK_V2");
                db.update("synched_contacts", values, "social_type =? ", new String[]{"FACEBOOK"});
            }catch (SQLException e){
                Logger.error(e.getMessage(),e);
            }
        }
    }

}
