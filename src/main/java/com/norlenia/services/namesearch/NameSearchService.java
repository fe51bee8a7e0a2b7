/*
 * Looks up contacts by name on a remote service, either asynchronously through the shared request
 * queue or by blocking until the answer arrives. getContacts picks one of two inner strategies per
 * call. Both build the same GET path from the current user's phone number, the URI-encoded name
 * and the constructor's offset, and ask for a gson-parsed NameSearchResponseList. The async
 * strategy returns null and hands the answer to the Listener through requestSucceeded or
 * requestFailed. The sync strategy returns the parsed object itself, or null on any failure, and
 * never calls the Listener.
 */
package com.norlenia.services.namesearch;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NameSearchService extends AppService {

    //------------------------------ Constants ------------------------------------------
    private final String REST_RESOURCE = "/user/";
    private String TAG = "NameSearchService";


    //------------------------------ Fields ---------------------------------------------
    private Listener _listener;
    /**
     * Paging offset fixed at construction; it is the last segment of every search path this
     * instance builds.
     */
    private long mOffset = 0;
    /**
     * Send time of the latest async request in milliseconds; requestFailed and requestSucceeded
     * subtract it from the current time for their log lines, e.g. sent at 1000 and answered at
     * 1350 logs 350.
     */
    private long timeDiff = 0;


    public NameSearchService(long offset) {
        this.mOffset = offset;
    }

    public void setNameSearchReqListener(NameSearchService.Listener listener) {
        _listener = listener;
    }

    /**
     * Returns the parsed response in sync mode, and null in async mode or when a sync request
     * fails; a new strategy object is made for each call, so sync timing state is never shared
     * between calls.
     */
    public Object getContacts(String name, boolean isSync) {
        NameSearchContacts nameSearch;
        if (isSync) {
            nameSearch = new NameSearchContactsSync();
        } else {
            nameSearch = new NameSearchContactsAsync();
        }
        return nameSearch.getContacts(name);
    }

    private abstract class NameSearchContacts {

        public abstract Object getContacts(String name);
    }


    private class NameSearchContactsAsync extends NameSearchContacts {

        @Override
        public Object getContacts(String name) {
            // Registers this service through setListener before the request is queued; the request
            // also names this service as its JSON and error listener, so the answer ends up in
            // requestSucceeded or requestFailed.
            NameSearchService.this.setListener(NameSearchService.this);

            String phoneNumber = Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber());
            String encodedName = Uri.encode(name);
            long offset = mOffset;

            // For the name "Ann Lee" and offset 0 this gives /user/<number>/search/Ann%20Lee/0,
            // since Uri.encode turns the space into %20 and also encodes any slash in the name so
            // it cannot add a path segment.
            String resourcePath = REST_RESOURCE + phoneNumber + "/search/" + encodedName + "/" + offset;

            final JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getNameSearchUrl(), resourcePath)
                    .setMethod(Request.Method.GET).setJsonListener(NameSearchService.this).setErrorListener(NameSearchService.this)
                    .setClass(NameSearchResponseList.class)
                    .setRequestType("gson")
                    .build();

            AppRequestQueue appRequestQueue = AppRequestQueue.getInstance();

            appRequestQueue.addToRequestQueue(request);

            timeDiff = System.currentTimeMillis();
            Logger.debug("Holaa timestamp", "Async Request send to Server:" + System.currentTimeMillis());

            // Always null here; callers of the async mode must wait for the Listener.
            return null;

        }

    }

    private class NameSearchContactsSync extends NameSearchContacts {

        long diffTime = 0;

        @Override
        public Object getContacts(String name) {
            Object responseObject = null;

            String phoneNumber = Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber());
            String encodedName = Uri.encode(name);
            long offset = mOffset;

            String resourcePath = REST_RESOURCE + phoneNumber + "/search/" + encodedName + "/" + offset;

            // The future serves as both success and error listener, so get either returns the
            // parsed body or throws ExecutionException for a request error.
            RequestFuture requestFuture = RequestFuture.newFuture();
            final JsonObjectRequest request = new RequestObjectFactory.Builder(resourcePath)
                    .setMethod(Request.Method.GET).setJsonListener(requestFuture).setErrorListener(requestFuture)
                    .setClass(NameSearchResponseList.class)
                    .setRequestType("gson")
                    .build();

            Logger.debug("Holaa timestamp", "Sync Request send to Server:::" + System.currentTimeMillis());
            diffTime = System.currentTimeMillis();

            // If the queue refuses the request, the wait is skipped and null is returned.
            boolean isAddedToQ = AppRequestQueue.getInstance().addToRequestQueue(request);

            if (isAddedToQ) {
                try {
                    // Blocks the calling thread for up to 180000 ms (three minutes); timeout,
                    // interruption and request errors all land in catch blocks that only log, so
                    // each of them returns null.
                    responseObject = requestFuture.get(180000, TimeUnit.MILLISECONDS);
                    Logger.debug("Holaa timestamp", "Server Response Received timestamp :::" + System.currentTimeMillis());
                    Logger.debug("Holaa timestamp", "Server Response Received time diff :::" + (System.currentTimeMillis() - diffTime));

                } catch (TimeoutException e) {
                    Logger.debug(TAG, "No Contacts found for: " + name);
                } catch (InterruptedException e) {
                    Logger.debug(TAG, "No Contacts found for: " + name);
                } catch (ExecutionException e) {
                    Logger.debug(TAG, "No Contacts found for: " + name);
                }

            }

            return responseObject;
        }
    }

    @Override
    public void requestFailed(final AppServiceError e) {
        // The status code is logged only when both the error and its network response exist; the
        // Listener is told about the failure either way, possibly with a null error.
        if (e != null && e.networkResponse != null) {
            Logger.debug("Holaa Name Search Error", "Server Response Failed Status Code : " + e.networkResponse.statusCode);
            Logger.debug("Holaa Name Search Error", "Server Response Failed Reason : " + e.getMessage());
        }
        Logger.debug("Holaa timestamp", "Server Response Failed timestamp :" + System.currentTimeMillis());
        Logger.debug("Holaa timestamp", "Server Response Failed time diff :" + (System.currentTimeMillis() - timeDiff));

        if (_listener != null) {
            _listener.nameSearchRequestFailed(e);
        }
    }

    @Override
    public void requestSucceeded(Object object) {
        Logger.debug("Holaa timestamp", "Server Response Succeeded timestamp :" + System.currentTimeMillis());
        Logger.debug("Holaa timestamp", "Server Response Succeeded time diff :" + (System.currentTimeMillis() - timeDiff));
        // A non-null object of another type makes this cast throw ClassCastException; a null body
        // is reported to the Listener as a failure with a null error.
        NameSearchResponseList nameSearchResponseList = (NameSearchResponseList) object;
        if (_listener != null) {
            if (nameSearchResponseList == null) {
                _listener.nameSearchRequestFailed(null);
            } else {
                _listener.nameSearchResponseReceived(nameSearchResponseList);
            }

        }

    }

    /**
     * Callbacks for the async mode only; nameSearchRequestFailed can receive null, either from
     * requestFailed or when a successful response has no body.
     */
    public interface Listener {

        public void nameSearchRequestFailed(AppServiceError error);

        public void nameSearchResponseReceived(NameSearchResponseList nameSearchResponseList);
    }

}
