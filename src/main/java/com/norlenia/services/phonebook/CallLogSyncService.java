package com.norlenia.services.phonebook;

import android.content.Intent;

import com.norlenia.logger.Logger;
import com.norlenia.model.UploadContactModel;
import com.norlenia.services.calllogsync.CallLogsSyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This calls implements the logic required to sync the CallLog
 * The sync types can be either sync all or sync delta
 * sync all - Synchronize the entire native contact book with database
 * sync delta - Synchronize the delta ie changes between in contact book
 * The delta type can be a insert,edit or delete
 */
public class CallLogSyncService extends ManagerService {

    public CallLogSyncService() {
        // 2: call log sync service
        super(CallLogSyncService.class.getSimpleName(), 2);
    }

    /**
     * A null intent is ignored. Delta mode reduces the native contacts to changes, applies them to
     * the call log, then stores them. Sync all stores every contact as an add.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // 1: sync all, 2: sync delta
        int syncType = intent.getIntExtra("sync", 1);
        Logger.debug(LOG_TAG, "onHandleIntent :: syncType : " + (syncType == 1 ? "SYNC_ALL" : "SYNC_DELTA"));

        //PHONE_BOOK_CHANGED CASE:
        if (syncType == 2) {
            // The cast holds because load type 2 makes getPhoneBookContacts build a map keyed by
            // Integer contact id.
            HashMap<Integer, UploadContactModel> mPhoneBookContactsMap = (HashMap<Integer, UploadContactModel>) getPhoneBookContacts();
            // Must run before the call log update. It turns the map into only changed, edited and
            // deleted entries with their delta types.
            findChangedContactsAndUpdateList(mPhoneBookContactsMap);
            syncCallLogWithNativeDatabase(mPhoneBookContactsMap);
        }

        //SYNC ALL CASE
        else if (syncType == 1) {
            HashMap<Integer, UploadContactModel> mPhoneBookContactsMap = (HashMap<Integer, UploadContactModel>) getPhoneBookContacts();
            persistInDB(mPhoneBookContactsMap);
        }
    }

    /**
     * With no changes, neither the call log nor the database is touched.
     */
    private void syncCallLogWithNativeDatabase(HashMap<Integer, UploadContactModel> phoneBookMap) {
        List<UploadContactModel> uploadContactModelList = new ArrayList<>(phoneBookMap.values());
        if (!uploadContactModelList.isEmpty()) {
            CallLogsSyncHelper syncHelper = new CallLogsSyncHelper(getApplicationContext());
            for (UploadContactModel uploadContactModel : uploadContactModelList) {
                ArrayList<String> contactNumberList = uploadContactModel.getNumbersList();
                int deltaType = uploadContactModel.getDeltaType();
                for (String contactNumber : contactNumberList) {
                    Logger.debug(LOG_TAG, "syncHelper.compareAndUpdateCallLog number:: " + contactNumber);
                    // Numbers of deleted contacts are passed with delta type 3 as well.
                    syncHelper.compareAndUpdateCallLog(contactNumber, deltaType);
                }

            }
            persistInDB(phoneBookMap);
        }
    }
}
