/*
 * Reads from the device phonebook as one link of a request chain, using whichever of four readers
 * it is given: details by number, a name search, a full photo or a thumbnail. processRequest hands
 * the stored string and the next link to that reader. Each reader opens its own
 * PhonebookQueryHandler, replaces the request's data with its result and calls processResult. The
 * default rules in processResult decide whether the next link runs.
 */
package com.norlenia.controller.processor;

import android.graphics.Bitmap;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.reader.RequestDataReader;
import com.norlenia.model.AvatarModel;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;

public class PhonebookProcessor implements IRequestChain {

    private IRequestChain mNextInChain;
    private String mPhoneNumber;
    private RequestDataReader mPhonebookReader = null;

    public PhonebookProcessor(String phoneNumber, RequestDataReader phonebookReader) {
        mPhoneNumber = phoneNumber;
        mPhonebookReader = phonebookReader;
    }

    @Override
    public void setNext(IRequestChain nextInChain) {
        mNextInChain = nextInChain;
    }

    @Override
    public void processRequest(DataRequest<?> data) {
        // The reader must be non-null, and the stored string is passed unchanged to it.
        mPhonebookReader.execute(mPhoneNumber, mNextInChain, data);
    }

    public static class PhoneBDBDetailReader extends RequestDataReader<String> {
        @Override
        public void execute(String phoneNumber, IRequestChain nextInChain, DataRequest<?> data) {
            PhonebookQueryHandler queryHandler = PhonebookQueryHandler.newInstanceSync();
            data.setData(queryHandler.searchContact(phoneNumber));
            processResult(data, nextInChain);
        }
    }

    public static class PhoneBNameDetailReader extends RequestDataReader<String> {
        @Override
        public void execute(String phoneNumber, IRequestChain nextInChain, DataRequest<?> data) {
            PhonebookQueryHandler queryHandler = PhonebookQueryHandler.newInstanceSync();
            // The string held as the phone number is used as the search term for a name search.
            data.setData(queryHandler.searchContactByName(phoneNumber));
            processResult(data, nextInChain);
        }
    }

    public static class PhoneBDBFullAvatarReader extends RequestDataReader<String> {
        @Override
        public void execute(String phoneNumber, IRequestChain nextInChain, DataRequest<?> data) {
            PhonebookQueryHandler queryHandler = PhonebookQueryHandler.newInstanceSync();
            Bitmap photoBitmap = queryHandler.getContactFullPhoto(phoneNumber);
            // A model is built even when no photo is found. A null bitmap makes processResult
            // forward the request, while a found bitmap ends the chain.
            AvatarModel model = new AvatarModel();
            model.setBitmap(photoBitmap);
            model.setPhoneNumber(phoneNumber);
            data.setData(model);
            processResult(data, nextInChain);
        }
    }

    public static class PhoneBDBThumbnailReader extends RequestDataReader<String> {
        /**
         * Set by the constructor and passed along with the number to getContactThumbnail.
         */
        private long mPhotoId = 0;

        public PhoneBDBThumbnailReader(long photoId) {
            mPhotoId = photoId;
        }

        @Override
        public void execute(String phoneNumber, IRequestChain nextInChain, DataRequest<?> data) {
            PhonebookQueryHandler queryHandler = PhonebookQueryHandler.newInstanceSync();
            Bitmap photoBitmap = queryHandler.getContactThumbnail(phoneNumber, mPhotoId);
            AvatarModel model = new AvatarModel();
            model.setBitmap(photoBitmap);
            model.setPhoneNumber(phoneNumber);
            data.setData(model);
            processResult(data, nextInChain);
        }
    }
}
