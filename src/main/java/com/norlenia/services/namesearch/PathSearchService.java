/*
 * Asks the remote search service for paths between the current user's phone number and a target
 * number. getPaths stores the caller's RequestListener, queues a gson GET request for
 * PathSearchResponseList and returns null at once. The answer reaches that listener through
 * requestSucceeded, which calls it directly, or requestFailed, which posts the error to the main
 * thread.
 */
package com.norlenia.services.namesearch;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.PathSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

public class PathSearchService extends AppService {

    private final String REST_RESOURCE1 = "/user/";
    private final String REST_RESOURCE2 = "/search/path/";

    private String TAG = PathSearchService.class.getSimpleName();

    /**
     * Replaced on each getPaths call, so overlapping calls on one instance all report to the
     * latest listener.
     */
    private RequestListener<Object> _listener;

    public Object getPaths(String targetNumber, RequestListener requestListener) {

        this._listener = requestListener;

        setListener(this);

        String phoneNumber = User.getInstance().getPhoneNumber();
        phoneNumber = Utilities.removePlusFromPhoneNo(phoneNumber);
        targetNumber = Utilities.removePlusFromPhoneNo(targetNumber);

        // E.g. own number 4711 and target 4722 give /user/4711/search/path/4722.
        String resourcePath = REST_RESOURCE1 + phoneNumber + REST_RESOURCE2 + targetNumber;


        final JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getNameSearchUrl(), resourcePath)
                .setMethod(Request.Method.GET).setJsonListener(this).setErrorListener(this)
                .setClass(PathSearchResponseList.class)
                .setRequestType("gson")
                .build();

        AppRequestQueue appRequestQueue = AppRequestQueue.getInstance();
        appRequestQueue.addToRequestQueue(request);
        Logger.debug(TAG, "Holaa timestamp :: startOnNetwork :" + System.currentTimeMillis());

        return null;
    }

    @Override
    public void requestFailed(final AppServiceError e) {
        onError(e);
    }

    @Override
    public void requestSucceeded(Object object) {
        Logger.debug(TAG, "Holaa timestamp :: receivedOnNetwork :" + System.currentTimeMillis());
        if (_listener != null) {
            _listener.onRequestComplete(object);
        }
    }

    private void onError(final AppServiceError error) {
        // A Handler on the main Looper makes onResponseError run on the main thread, whichever
        // thread reported the failure.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onResponseError(error);
            }
        });
    }
}
