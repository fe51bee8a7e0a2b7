package com.norlenia.services.phonebook;

import android.content.Intent;

import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.model.BlockResponseModel;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.User;
import com.norlenia.services.block.BlockingService;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The BlockListService class used to download blocked list from server and also to upload
 * the blocked list changes to the server. This class extends ManagerService
 */
public class BlockListService extends ManagerService {

    /**
     * The constructor calls the parent class to perform initialisation of the variables
     */
    public BlockListService() {
        // 3: block list sync service
        super(BlockListService.class.getSimpleName(), 3);
    }

    /**
     * A null intent is ignored. The "sync" extra selects the mode and defaults to 1, sync all.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // defaults to 1: sync all
        int syncType = intent.getIntExtra("sync", 1);
        downloadOrUploadBlockList(syncType);
    }

    /**
     * The download or upload block list sync to the server selector method
     *
     * @param syncType the block list sync type value
     */
    private void downloadOrUploadBlockList(int syncType) {
        // Without a network nothing runs, and pending flags stay set so a later delta sync picks
        // the rows up.
        if (Utilities.isNetworkAvailable()) {
            // Values other than 1 and 2 are ignored.
            switch (syncType) {
                case 1: // sync all
                    downloadBlockListFromServer();
                    break;

                case 2: // sync delta
                    uploadBlockListChangesToServer();
                    break;

            }
        }
    }

    /**
     * The method calls the BlockOrUnblockContactDataController class to sync
     * all the server block numbers into local database
     */
    private void downloadBlockListFromServer() {
        new BlockOrUnblockContactDataController().syncAllBlockNumbersFromServer();
    }

    /**
     * The method calls the BlockingService class to sync
     * all the block list changes to server
     */
    private void uploadBlockListChangesToServer() {
        // Pending delete is checked first, so a row flagged for both is only unblocked, never
        // uploaded.
        List<BlockedContactModel> blockedNumbersToSync = new BlockContactDaoImpl().fetchAllIncludingPendings();
        List<BlockedContactModel> changesToUpload = new ArrayList<>();
        List<BlockedContactModel> changesToDelete = new ArrayList<>();

        String contactNumber;
        for (BlockedContactModel blockedContactModel : blockedNumbersToSync) {
            if (blockedContactModel.isPending_delete()) {
                changesToDelete.add(blockedContactModel);
            } else if (blockedContactModel.isPending_upload()) {
                changesToUpload.add(blockedContactModel);
            }

        }

        // A row is cleared only when the server answers. It then stores the number the server
        // returned, and a null response leaves the row pending for the next sync.
        if (!changesToUpload.isEmpty()) {
            for (BlockedContactModel blockedContactModel2 : changesToUpload) {
                contactNumber = blockedContactModel2.getBlocked_phone_number();
                // 1: block
                BlockingService blockingService = new BlockingService(Utilities.removePlusFromPhoneNo(contactNumber), 1);
                BlockResponseModel responseModel = blockingService.blockContact(true, User.getInstance().getCountryCode());
                if (responseModel != null) {
                    blockedContactModel2.setBlocked_phone_number(responseModel.getBlockedPhoneNumber());
                    blockedContactModel2.setPending_upload(false);
                    new BlockContactDaoImpl().edit(blockedContactModel2);
                }
            }
        }

        // Likewise the local row is deleted only when the server answers the unblock call.
        if (!changesToDelete.isEmpty()) {
            for (BlockedContactModel blockedContactModel3 : changesToDelete) {
                contactNumber = blockedContactModel3.getBlocked_phone_number();
                // 2: unblock
                BlockingService blockingService2 = new BlockingService(Utilities.removePlusFromPhoneNo(contactNumber), 2);
                if (blockingService2.unblockNumber() != null) {
                    new BlockContactDaoImpl().delete(blockedContactModel3);
                }
            }
        }
    }

}
