/*
 * Reads the device's contacts into UploadContactModel objects, works out which of them differ from
 * what a DAO has stored, and writes those differences back, as a shared base for contact
 * IntentServices. The load type given to the constructor chooses the DAO, how getPhoneBookContacts
 * keys its map and which fields each model gets. A subclass calls getPhoneBookContacts first, may
 * then call findChangedContactsAndUpdateList to shrink the map to deltas, and ends with
 * persistInDB, which inserts, edits or deletes by each model's delta type. The scan sets
 * mContactScanComplete, which the delta step reads, so both must run in that order on the same
 * instance.
 */
package com.norlenia.services.phonebook;

import android.app.IntentService;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.norlenia.logger.Logger;
import com.norlenia.model.UploadContactModel;
import com.norlenia.storage.common.BaseDao;
import com.norlenia.storage.phonebook.CallLogSyncDaoImpl;
import com.norlenia.storage.phonebook.PhoneBookDaoImpl;
import com.norlenia.storage.phonebook.PhonebookQuery;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.utils.NameParseHelper;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The abstract base class for contact related intent service sub classes
 */
public abstract class ManagerService extends IntentService {

    protected final String LOG_TAG;
    protected int mLoadType;
    protected BaseDao<UploadContactModel, Integer> mBaseDao;
    /**
     * True only if the latest scan reached the end with a cursor; the delta step marks stored
     * contacts as deleted only while it is true. It starts true, so running the delta step before
     * any scan treats every missing contact as deleted.
     */
    protected boolean mContactScanComplete = true;

    public ManagerService(String tag, int loadType) {
        super(tag);
        this.LOG_TAG = tag;
        this.mLoadType = loadType;

        // Only load types 1 and 2 get a DAO; any other value leaves mBaseDao null, so
        // findChangedContactsAndUpdateList and persistInDB need type 1 or 2.
        switch (loadType) {

            case 1: // phone book sync service
                mBaseDao = new PhoneBookDaoImpl();
                break;

            case 2: // call log sync service
                mBaseDao = new CallLogSyncDaoImpl();
                break;

        }

        Logger.debug(LOG_TAG, "Constructor Called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(LOG_TAG, "on Destroy Called");
    }

    /**
     * Builds one model per contact from the phone rows; the map is the input to both the delta
     * step and persistInDB. Each model's hash is generated before it is stored, because the delta
     * step compares it with the stored hash.
     */
    protected HashMap<?, UploadContactModel> getPhoneBookContacts() {
        Logger.debug(LOG_TAG, "getPhoneBookContacts Called");
        HashMap phoneBookContactsMap;

        if (mLoadType == 2) {
            phoneBookContactsMap = new HashMap<Integer, UploadContactModel>();
        } else {
            phoneBookContactsMap = new HashMap<String, UploadContactModel>();
        }

        Cursor cursor = null;
        // Reset for this scan; the catch and the null-cursor check below clear it.
        mContactScanComplete = true;
        try {
            PhonebookQueryHandler queryHandler = PhonebookQueryHandler.newInstanceSync();

            cursor = queryHandler.fetchContacts(null);
            UploadContactModel uploadContactModel;
            while (cursor != null && cursor.moveToNext()) {
                // getContactModel may advance the cursor over further rows of the same contact, so
                // this loop sees only the first row of each contact, provided rows arrive grouped
                // by contact_id.
                uploadContactModel = getContactModel(cursor);
                if (uploadContactModel != null) {
                    uploadContactModel.generateHashCode();
                    // call log sync keys by contact id, phone book sync by lookup key
                    if (mLoadType == 2) {
                        phoneBookContactsMap.put(uploadContactModel.getLuid(), uploadContactModel);
                    } else {
                        phoneBookContactsMap.put(uploadContactModel.getLookUpKey(), uploadContactModel);
                    }
                }
            }
            // A failed query (e.g. no contacts permission) gives a null cursor, not an empty book.
            mContactScanComplete = cursor != null;

        } catch (Exception e) {
            // Any exception, including a non-numeric contact_id from Integer.parseInt, stops the
            // scan; the map keeps the contacts read so far but is flagged incomplete.
            mContactScanComplete = false;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug(LOG_TAG, "getPhoneBookContacts Ended :: native contact count " + phoneBookContactsMap.size());
        return phoneBookContactsMap;
    }

    /**
     * Returns null when the row's name or number fails isValidContact; later rows of the same
     * contact are checked only for an empty number.
     */
    private UploadContactModel getContactModel(Cursor cursor) {
        UploadContactModel uploadContactModel = null;
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String contactNumber = cursor.getString(cursor.getColumnIndex("data1"));

        if (isValidContact(name, contactNumber)) {
            String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
            uploadContactModel = new UploadContactModel();
            uploadContactModel.setModelType(mLoadType);
            uploadContactModel.setLuid(Integer.parseInt(contactId));
            // delta type 1: add
            uploadContactModel.setDeltaType(1);
            contactNumber = Utilities.formatPhoneNumber(contactNumber);
            // entry types: 1 phone, 2 email, 3 first name, 4 last name, 5 name, 6 photo
            uploadContactModel.addEntry(contactNumber, 1, contactId);
            uploadContactModel.addNumber(contactNumber);

            // Call log models carry the full display name and photo id; phone book models instead
            // carry the lookup key, the name split by NameParseHelper and the contact's emails,
            // read with a separate query.
            if (mLoadType == 2) {
                String photo_id = cursor.getString(cursor.getColumnIndex("photo_id"));
                uploadContactModel.addEntry(name, 5, contactId);
                uploadContactModel.addEntry(photo_id, 6, contactId);
                // Must run after the first number is added; it consumes the following rows of this
                // contact from the shared cursor.
                updateNextPhoneNumbers(cursor, contactId, uploadContactModel);
            } else {
                uploadContactModel.setLookUpKey(cursor.getString(cursor.getColumnIndex("lookup")));
                NameParseHelper nameParseHelper = new NameParseHelper();
                nameParseHelper.parseName(name);
                String firstName = nameParseHelper.getFirstName();
                String lastName = nameParseHelper.getLastName();
                uploadContactModel.addEntry(firstName, 3, contactId);
                uploadContactModel.addEntry(lastName, 4, contactId);
                updateNextPhoneNumbers(cursor, contactId, uploadContactModel);
                updateEmailIdsToModel(contactId, uploadContactModel);
            }
        }

        return uploadContactModel;
    }

    /**
     * Rewrites the map in place into a delta set. Unchanged contacts are removed, changed ones are
     * marked 2, and, when the last native scan completed, stored contacts missing from the native
     * book are added back marked 3.
     */
    protected void findChangedContactsAndUpdateList(HashMap<Integer, UploadContactModel> luidFramedKeyHashMap) {
        ArrayList<UploadContactModel> existingContactList = (ArrayList<UploadContactModel>) mBaseDao.fetchAll();
        Logger.debug(LOG_TAG, "our db contacts count : " + existingContactList.size() + " native contacts count : " + luidFramedKeyHashMap.size());

        //Check for updates and if they are not present... then they are deleted
        for (UploadContactModel existingUploadContactModel : existingContactList) {
            // Example: stored luids 7 and 9, native luids 7 and 12. If 7's hash changed it stays
            // with delta 2, otherwise it is removed; 12 stays with delta 1 as a new contact; 9 is
            // put back with delta 3 if the scan completed.
            UploadContactModel newUploadContactModel = luidFramedKeyHashMap.get(existingUploadContactModel.getLuid());
            if (newUploadContactModel != null) {
                //contact already present
                //check if any changes were done to the Contact i.e. MODIFY Delta Type
                if (newUploadContactModel.getHash() != existingUploadContactModel.getHash()) {
                    //changes present, so set deltaType to 2 i.e. DeltaTypeEdit
                    newUploadContactModel.setDeltaType(2);
                    // Phone book models keep the stored server id so the edit updates the same
                    // record; call log models instead keep every number seen before or now.
                    if (mLoadType == 1) {
                        //store the id in serverId of new contactModel from exisitngContactModel
                        newUploadContactModel.setGuid(existingUploadContactModel.getGuid());
                    } else if (mLoadType == 2) {
                        //update the new numbers with also the existing numbers for that model
                        ArrayList<String> newList = newUploadContactModel.getNumbersList();
                        ArrayList<String> duplicateList = existingUploadContactModel.getNumbersList();
                        // E.g. new [A, B] and stored [B, C] give A, B and C once each.
                        newList = getCombinedNumbersList(newList, duplicateList);
                        newUploadContactModel.setNumbersList(newList);
                    }
                } else {
                    //no changes present
                    //remove from the list, as delta not present so its irrelevant here! Saves UnNecessary processing
                    luidFramedKeyHashMap.remove(newUploadContactModel.getLuid());
                }

            } else if (mContactScanComplete) {
                //some contact was deleted (delta type 3)
                existingUploadContactModel.setDeltaType(3);
                luidFramedKeyHashMap.put(existingUploadContactModel.getLuid(), existingUploadContactModel);
            }
        }

        Logger.debug(LOG_TAG, "changed contacts count : " + luidFramedKeyHashMap.size());

    }

    /**
     * Set union of both lists with duplicates dropped; the HashSet leaves the result order
     * unspecified.
     */
    private ArrayList<String> getCombinedNumbersList(ArrayList<String> primaryList, ArrayList<String> secondriyList) {
        Set<String> numbersSet = new HashSet<>();
        for (String number1 : primaryList) {
            numbersSet.add(number1);
        }
        for (String number2 : secondriyList) {
            numbersSet.add(number2);
        }
        return new ArrayList<>(numbersSet);
    }

    /**
     * Collects the following rows that belong to the same contact; steps back once a row of
     * another contact is reached.
     */
    private void updateNextPhoneNumbers(Cursor cursor, String saveContactID, UploadContactModel uploadContactModel) {
        // Example: for rows with contact_id 7, 7, 9, called on the first 7, it adds the second
        // row's number, reads 9, steps back to the second row and stops, so the caller's
        // moveToNext lands on 9. At the last row moveToNext returns false and the loop just ends.
        while (cursor.moveToNext()) {
            String contactID = cursor.getString(cursor.getColumnIndex("contact_id"));

            if (saveContactID.equalsIgnoreCase(contactID)) {
                String contactNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (!Utilities.isEmpty(contactNumber)) {
                    String temp_number = Utilities.formatPhoneNumber(contactNumber);
                    uploadContactModel.addEntry(temp_number, 1, saveContactID);
                    uploadContactModel.addNumber(temp_number);
                }

            } else {
                cursor.moveToPrevious();
                break;
            }
        }

    }

    /**
     * Adds each email of the contact that passes Validation.isEmailAddress as entry type 2; a
     * failing query is printed and skipped, so the model then has no emails.
     */
    private void updateEmailIdsToModel(String contactId, UploadContactModel uploadContactModel) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(PhonebookQuery.EMAIL_CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
            String emailId;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    emailId = cursor.getString(cursor.getColumnIndex("data1"));
                    if (Validation.isEmailAddress(emailId)) {
                        uploadContactModel.addEntry(emailId, 2, contactId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rejects rows with an empty name or number, and rows whose display name matches the number
     * under PhoneNumberUtils.compare, such as a contact named by its own number.
     */
    private boolean isValidContact(String name, String contactNumber) {
        return !Utilities.isEmpty(name) && !Utilities.isEmpty(contactNumber) && !PhoneNumberUtils.compare(name, contactNumber);
    }

    /**
     * Only delta types 1, 2 and 3 cause a write; other values are skipped. After a plain scan
     * every model has delta 1 and is inserted; after the delta step only changed, new and removed
     * contacts reach the DAO.
     */
    protected void persistInDB(HashMap<Integer, UploadContactModel> objectHashMap) {
        Logger.debug(LOG_TAG, "persistInDB :: changed contacts count : " + objectHashMap.size());
        List<UploadContactModel> uploadContactModelList = new ArrayList<>(objectHashMap.values());
        for (UploadContactModel uploadContactModel : uploadContactModelList) {
            switch (uploadContactModel.getDeltaType()) {

                case 1: // add
                    mBaseDao.insert(uploadContactModel);
                    break;

                case 2: // modify
                    mBaseDao.edit(uploadContactModel);
                    break;

                case 3: // delete
                    mBaseDao.delete(uploadContactModel);
                    break;


            }
        }
    }
}
