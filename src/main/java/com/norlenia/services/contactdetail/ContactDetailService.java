package com.norlenia.services.contactdetail;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetches the server's details of one number for the current user: GET
 * {base}/users/{own}/contacts/{number}, both numbers without their plus. The reply is read into a
 * ContactModel. Sync mode blocks the caller for the result; async mode reports through Listener.
 */
public class ContactDetailService extends AppService {

    private final String REST_RESOURCE = "/users/";
    private String TAG = "ContactDetailService";

    private Listener _listener;

    public void setContactDetailReqListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Sync mode returns the ContactModel, or null on timeout, interrupt or any request error.
     * Async mode always returns null and the result reaches the Listener.
     */
    public Object getContactDetail(String phoneNumber, boolean isSync) {
        String resourcePath = REST_RESOURCE + Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber())
                + "/contacts/" + phoneNumber;

        if (isSync) {
            Object responseObject = null;
            RequestFuture requestFuture = RequestFuture.newFuture();
            JsonObjectRequest request = new RequestObjectFactory.Builder(resourcePath)
                    .setMethod(Request.Method.GET).setJsonListener(requestFuture).setErrorListener(requestFuture)
                    .setClass(ContactModel.class)
                    .setRequestType("gson")
                    .build();
            AppRequestQueue.getInstance().addToRequestQueue(request);
            try {
                // Blocks for up to 180000 ms (3 minutes); Volley delivers on the main thread, so
                // this must not be called there.
                responseObject = requestFuture.get(180000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | InterruptedException | ExecutionException e) {
                Logger.debug(TAG, "No contact detail for: " + phoneNumber);
            }
            return responseObject;
        }

        // This service receives the request's callbacks through the base class.
        setListener(this);
        JsonObjectRequest request = new RequestObjectFactory.Builder(resourcePath)
                .setMethod(Request.Method.GET).setJsonListener(this).setErrorListener(this)
                .setClass(ContactModel.class)
                .setRequestType("gson")
                .build();
        AppRequestQueue.getInstance().addToRequestQueue(request);
        return null;
    }

    @Override
    public void requestFailed(AppServiceError error) {
        if (error.networkResponse != null) {
            Logger.debug(TAG, "Server Response Failed Status Code : " + error.networkResponse.statusCode);
        }
        if (_listener != null) {
            _listener.contactDetailRequestFailed(error);
        }
    }

    /**
     * An empty reply arrives as null and is passed on as null.
     */
    @Override
    public void requestSucceeded(Object object) {
        if (_listener != null) {
            _listener.contactDetailReceived((ContactModel) object);
        }
    }

    public interface Listener {

        public void contactDetailRequestFailed(AppServiceError error);

        public void contactDetailReceived(ContactModel contactModel);
    }

}
