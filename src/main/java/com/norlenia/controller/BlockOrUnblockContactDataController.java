/*
 * Answers whether a phone number is blocked by looking it up in the local BlockContactDaoImpl
 * store. Block, unblock and full-sync actions go to RequestController, which queues them as
 * high-priority BlockOrUnblockContactRequest jobs.
 */
package com.norlenia.controller;

import android.content.Context;

import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;

public class BlockOrUnblockContactDataController {
    public enum PhoneNumberState {
        NONE, //Default state
        BLOCKED//Blocked , no interaction
    }


    /**
     * Unless the caller marks the number as normalized, it is normalized with the user's country
     * code before the lookup, so the same number in another format still matches.
     */
    public PhoneNumberState isNumberBlocked(String phoneNo, boolean isPhoneNumberNormalized) {
        PhoneNumberState phoneNumberState = PhoneNumberState.NONE;
        BlockedContactModel blockedContactModel;
        String normalizedPhoneNo = phoneNo;
        if (!isPhoneNumberNormalized) {
            normalizedPhoneNo = Utilities.getNormalizedNumber(phoneNo, User.getInstance().getCountryCode());
        }
        // stored numbers have no leading +
        normalizedPhoneNo = Utilities.removePlusFromPhoneNo(normalizedPhoneNo);


        blockedContactModel = (new BlockContactDaoImpl()).fetch(normalizedPhoneNo);
        // A missing row gives NONE, and so does a row marked pending_delete, so a number waiting
        // to be unblocked already reads as not blocked.
        if(blockedContactModel != null && blockedContactModel.isPending_delete() == false) {
            phoneNumberState = PhoneNumberState.BLOCKED;
            Logger.debug("phone no is blocked:::"+phoneNo, 2112);
        }

        return phoneNumberState;
    }

    public void blockOrUnblockContact(Context mContext, String phoneNo, int action, RequestListener<BlockedContactModel> requestListener) {
        RequestController.getInstance().blockOrUnblockContact(mContext, phoneNo, action, requestListener);

    }

    public void syncAllBlockNumbersFromServer() {
        // 3: fetch all blocked numbers from the server
        RequestController.getInstance().syncAllBlockNumbersFromServer(3, null);
    }


    public ArrayList<BlockedContactModel> getAllBlockContacts() {
        // Reads only the local store; server changes show up here only after a sync request has
        // run on the pool.
        return (new BlockContactDaoImpl()).fetchAll();
    }

}
