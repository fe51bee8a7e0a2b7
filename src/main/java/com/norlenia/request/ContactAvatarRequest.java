/*
 * Fetches a contact avatar by passing a new DataRequest through the injected IRequestChain; the
 * data left on it goes to onRequestComplete only when it is an AvatarModel with a non-null bitmap,
 * and otherwise onResponseError receives the model, which may be null.
 */
package com.norlenia.request;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.model.AvatarModel;

public class ContactAvatarRequest extends Request {
    private IRequestChain mProcessor = null;
    private long mPhotoId = 0;

    public ContactAvatarRequest(String number, long photoId, RequestListener<?> listener, IRequestChain processor){
        super(listener);
        phoneNumber = number;
        mPhotoId = photoId;
        mProcessor = processor;
    }

    public void execute(){
        DataRequest avatarDataRequest = new DataRequest();
        mProcessor.processRequest(avatarDataRequest);
        Object responseObject = avatarDataRequest.getData();

        // The cast throws ClassCastException if the chain leaves data of any other type on the
        // request.
        AvatarModel avatarModel = (AvatarModel) responseObject;
        if(avatarModel != null && avatarModel.getBitmap() != null){
            listener.onRequestComplete(avatarModel);
        }else{
            listener.onResponseError(avatarModel);
        }

    }
}
