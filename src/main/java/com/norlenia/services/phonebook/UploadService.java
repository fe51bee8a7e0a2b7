package com.norlenia.services.phonebook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.logger.Logger;
import com.norlenia.model.PBResponseNamedArrayList;
import com.norlenia.model.PhoneBookEntry;
import com.norlenia.model.PhoneBookResponse;
import com.norlenia.model.UploadContactModel;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.phonebook.PhoneBookDaoImpl;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.registration.UploadHelper;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the native phone book to the server and keeps the phonebook table in step with what the
 * server holds. Sync 1 (first upload) and 2 (delta) both upload the difference between the phone
 * book and the table, compared by look-up key; on a first upload the table is empty, so every
 * contact is an add. Sync 3 fills in the look-up keys of rows stored before the table had that
 * column (DatabaseHelper.upgradeToVersion5).
 */
public class UploadService extends ManagerService {

    private final String REST_RESOURCE = "/users/";

    /**
     * Look-up key given in the upgrade to rows whose contact is no longer in the phone book, so the
     * next delta sync uploads their delete and removes them by that key.
     */
    private static final String REMOVED_CONTACT_KEY = "removed_";

    public UploadService() {
        // 1: phone book sync service
        super(UploadService.class.getSimpleName(), 1);
    }

    /**
     * A null intent is ignored, and so is any intent while the contacts permission is missing: the
     * phone book would read as empty and every stored contact would become a delete. The "sync"
     * extra defaults to 1, first upload.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 1: first upload, 2: delta, 3: look-up key upgrade
        int syncType = intent.getIntExtra("sync", 1);
        Logger.debug(LOG_TAG, "onHandleIntent :: syncType : " + syncType);

        if (syncType == 3) {
            updateLookUpKeys();
        } else {
            uploadPhoneBookChanges();
        }
    }

    /**
     * The table and "lastpbupdate" change only after the server has taken the changes, so an
     * upload that fails (or finds no network) is retried whole by the next delta sync. With no
     * changes nothing is sent and only "lastpbupdate" is written.
     */
    private void uploadPhoneBookChanges() {
        if (!Utilities.isNetworkAvailable()) {
            return;
        }
        // Rows the upgrade could not key (it was started without the contacts permission) get
        // their keys first; the comparison and PhoneBookDaoImpl.delete need them.
        updateLookUpKeys();
        // Load type 1 keys the phone book contacts by look-up key.
        HashMap<String, UploadContactModel> changedContactsMap = (HashMap<String, UploadContactModel>) getPhoneBookContacts();
        findChangedContactsByLookUpKey(changedContactsMap);

        if (!changedContactsMap.isEmpty()) {
            PBResponseNamedArrayList response = uploadContacts(changedContactsMap.values());
            if (response == null) {
                return;
            }
            updateGuids(response, changedContactsMap.values());
            // persistInDB reads only the map's values, so the look-up key map serves as well.
            persistInDB((HashMap) changedContactsMap);
        }
        HellowPreferences.putLong("lastpbupdate", System.currentTimeMillis());
    }

    /**
     * Rewrites the map, keyed by look-up key, into the changes to upload: contacts not in the table
     * stay adds (1), contacts whose hash differs from their row become edits (2) and keep the row's
     * guid, unchanged contacts are removed, and, when the native scan completed, rows whose contact
     * is gone from the phone book are put back as deletes (3).
     */
    private void findChangedContactsByLookUpKey(HashMap<String, UploadContactModel> lookUpKeyHashMap) {
        ArrayList<UploadContactModel> existingContactList = ((PhoneBookDaoImpl) mBaseDao).fetchAll(1);
        Logger.debug(LOG_TAG, "our db contacts count : " + existingContactList.size() + " native contacts count : " + lookUpKeyHashMap.size());

        for (UploadContactModel existingUploadContactModel : existingContactList) {
            String lookUpKey = existingUploadContactModel.getLookUpKey();
            UploadContactModel newUploadContactModel = lookUpKeyHashMap.get(lookUpKey);
            if (newUploadContactModel != null) {
                if (newUploadContactModel.getHash() != existingUploadContactModel.getHash()) {
                    // delta type 2: edit, under the server id the contact already has
                    newUploadContactModel.setDeltaType(2);
                    newUploadContactModel.setGuid(existingUploadContactModel.getGuid());
                } else {
                    lookUpKeyHashMap.remove(lookUpKey);
                }
            } else if (mContactScanComplete) {
                // delta type 3: delete
                existingUploadContactModel.setDeltaType(3);
                lookUpKeyHashMap.put(lookUpKey, existingUploadContactModel);
            }
        }

        Logger.debug(LOG_TAG, "changed contacts count : " + lookUpKeyHashMap.size());
    }

    /**
     * Sends the changes in one PUT to {base}/users/{own}/phonebook and blocks for up to 180000 ms
     * for the reply. Returns null on timeout, interrupt, any request error or an empty reply.
     */
    private PBResponseNamedArrayList uploadContacts(Collection<UploadContactModel> contacts) {
        PBResponseNamedArrayList response = null;
        String user = Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber());
        RequestFuture future = RequestFuture.newFuture();
        JsonObjectRequest request;
        try {
            request = new RequestObjectFactory.Builder(REST_RESOURCE + user + "/phonebook")
                    .setMethod(Request.Method.PUT)
                    .setJSONRequest(getUploadBody(contacts))
                    .setJsonListener(future).setErrorListener(future)
                    .setClass(PBResponseNamedArrayList.class)
                    .setRequestType("gson").build();
        } catch (JSONException e) {
            Logger.error(e.getMessage(), e);
            return null;
        }
        AppRequestQueue.getInstance().addToRequestQueue(request);
        try {
            response = (PBResponseNamedArrayList) future.get(180000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            Logger.debug(LOG_TAG, "Phonebook upload failed");
        }
        return response;
    }

    /**
     * {"contact_entry":[{"luid", "guid", "deltaType", "entries":[{"category", "value"}]}]}, with the
     * entry categories of ManagerService (1 phone, 2 email, 3 first name, 4 last name). Empty values
     * are left out; deletes, read back from the table, carry no entries.
     */
    private JSONObject getUploadBody(Collection<UploadContactModel> contacts) throws JSONException {
        JSONArray contactArray = new JSONArray();
        for (UploadContactModel contact : contacts) {
            JSONArray entryArray = new JSONArray();
            if (contact.getEntries() != null) {
                for (PhoneBookEntry entry : contact.getEntries()) {
                    if (!Utilities.isEmpty(entry.getValue())) {
                        JSONObject entryJson = new JSONObject();
                        entryJson.put("category", entry.getCategory());
                        entryJson.put("value", entry.getValue());
                        entryArray.put(entryJson);
                    }
                }
            }
            JSONObject contactJson = new JSONObject();
            contactJson.put("luid", contact.getLuid());
            contactJson.put("guid", contact.getGuid());
            contactJson.put("deltaType", contact.getDeltaType());
            contactJson.put("entries", entryArray);
            contactArray.put(contactJson);
        }
        JSONObject body = new JSONObject();
        body.put("contact_entry", contactArray);
        return body;
    }

    /**
     * Gives each add and edit the guid the server returned for its luid. Deletes keep theirs, so a
     * delete and an add that share a luid cannot swap ids.
     */
    private void updateGuids(PBResponseNamedArrayList response, Collection<UploadContactModel> contacts) {
        ArrayList<PhoneBookResponse> responseList = response.getList();
        if (responseList == null) {
            return;
        }
        HashMap<Integer, Long> guidsByLuid = new HashMap<>();
        for (PhoneBookResponse phoneBookResponse : responseList) {
            guidsByLuid.put(phoneBookResponse.getLuid(), phoneBookResponse.getGuid());
        }
        for (UploadContactModel contact : contacts) {
            Long guid = guidsByLuid.get(contact.getLuid());
            if (contact.getDeltaType() != 3 && guid != null) {
                contact.setGuid(guid);
            }
        }
    }

    /**
     * Gives every row without a look-up key the key of its contact id in the phone book. Rows whose
     * contact is gone get REMOVED_CONTACT_KEY plus the luid. Delta updates are held off meanwhile.
     */
    private void updateLookUpKeys() {
        PhoneBookDaoImpl phoneBookDao = (PhoneBookDaoImpl) mBaseDao;
        ArrayList<UploadContactModel> rowsWithoutKey = new ArrayList<>();
        for (UploadContactModel uploadContactModel : phoneBookDao.fetchAll(1)) {
            if (uploadContactModel.getLookUpKey() == null) {
                rowsWithoutKey.add(uploadContactModel);
            }
        }
        if (rowsWithoutKey.isEmpty()) {
            return;
        }

        UploadHelper.setPbDBUpgradeRunning(true);
        try {
            HashMap<Integer, String> lookUpKeysByLuid = new HashMap<>();
            Cursor cursor = null;
            try {
                cursor = PhonebookQueryHandler.newInstanceSync().fetchLuidWithLookUpKey();
                while (cursor != null && cursor.moveToNext()) {
                    lookUpKeysByLuid.put(cursor.getInt(cursor.getColumnIndex("contact_id")),
                            cursor.getString(cursor.getColumnIndex("lookup")));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            Logger.debug(LOG_TAG, "updateLookUpKeys :: rows without look-up key : " + rowsWithoutKey.size());
            for (UploadContactModel uploadContactModel : rowsWithoutKey) {
                String lookUpKey = lookUpKeysByLuid.get(uploadContactModel.getLuid());
                if (lookUpKey == null) {
                    lookUpKey = REMOVED_CONTACT_KEY + uploadContactModel.getLuid();
                }
                uploadContactModel.setLookUpKey(lookUpKey);
                phoneBookDao.editTableForLookUpKey(uploadContactModel);
            }
        } finally {
            UploadHelper.setPbDBUpgradeRunning(false);
        }
    }
}
