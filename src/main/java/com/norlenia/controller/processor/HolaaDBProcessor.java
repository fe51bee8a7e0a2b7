/*
 * Looks up a phone number in local storage as one link of a request chain, using one of two
 * readers: one for contact details and one for avatars. processRequest passes the stored number
 * and the next link to the reader. The reader writes its result into the shared DataRequest and
 * lets the base class's default processResult rules decide whether the next link runs.
 */
package com.norlenia.controller.processor;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.reader.RequestDataReader;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.storage.contactdetail.ContactDaoImpl;
import com.norlenia.utils.Utilities;

public class HolaaDBProcessor implements IRequestChain {

    private RequestDataReader mHolaaDBReader = null;
    private IRequestChain     mNextInChain;
    private String mPhoneNumber;

    public HolaaDBProcessor(String phoneNumber, RequestDataReader holaaDBReader) {
        mPhoneNumber = phoneNumber;
        mHolaaDBReader = holaaDBReader;
    }

    @Override
    public void setNext(IRequestChain nextInChain) {
        mNextInChain = nextInChain;
    }

    @Override
    public void processRequest(DataRequest<?> data) {
        // The reader must be non-null, because the constructor does not check it.
        mHolaaDBReader.execute(mPhoneNumber, mNextInChain, data);
    }

    public static class HolaaDBDetailReader extends RequestDataReader<String> {

        @Override
        public void execute(String phontNumber, IRequestChain nextInChain, DataRequest<?> data) {
            ContactDaoImpl contactDaoImpl = new ContactDaoImpl();
            ContactModel contactModel = contactDaoImpl.fetch(phontNumber);
            Object existingObject = data.getData();

            // When an earlier link already stored a ContactModel, the fetched fields are merged
            // into that object and it stays the result. Otherwise the fetched model, possibly
            // null, replaces whatever was there. A null or zero-timestamp result then sends the
            // request on.
            if (existingObject != null && existingObject instanceof ContactModel) {
                ContactModel existingData = (ContactModel) existingObject;
                existingData.mergeContact(contactModel);
                data.setData(existingData);
            } else {
                data.setData(contactModel);
            }

            processResult(data, nextInChain);
        }
    }

    public static class HolaaDBAvatarReader extends RequestDataReader<String> {

        private int mAvatarType;

        public HolaaDBAvatarReader(int avatarType) {
            mAvatarType = avatarType;
        }

        @Override
        public void execute(String phoneNumber, IRequestChain nextInChain, DataRequest<?> data) {

            AvatarDaoImpl avatarDao = new AvatarDaoImpl();
            // The lookup key goes through removePlusFromPhoneNo, while the model keeps the number
            // as given. getAvatar must return non-null or the next line throws
            // NullPointerException. A model without a bitmap forwards the request.
            AvatarModel avatarModel = avatarDao.getAvatar(Utilities.removePlusFromPhoneNo(phoneNumber), mAvatarType);
            avatarModel.setPhoneNumber(phoneNumber);
            data.setData(avatarModel);
            processResult(data, nextInChain);
        }
    }
}
