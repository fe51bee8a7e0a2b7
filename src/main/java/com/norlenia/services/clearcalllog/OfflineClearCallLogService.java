/*
 * Sends one request that was stored locally by the clear-call-log flow and reports back with the
 * stored row's id. clearCallDetail sends only when the network is available. With the stored JSON
 * it sends a POST to the stored endpoint; with null JSON it sends a DELETE. requestSucceeded and
 * requestFailed then pass the row id to the Listener, so one instance serves exactly one stored
 * row.
 */
package com.norlenia.services.clearcalllog;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.ClearCalllogResponse;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OfflineClearCallLogService extends AppService {

    private String TAG = ClearCallLogService.class.getSimpleName();
    private Listener _listener;
    /**
     * The _id of the stored row, passed back through both callbacks so the caller can delete it.
     */
    private int mColoumID;

    public void setClearCallLogReqListener(Listener l) {
        _listener = l;
    }

    public interface Listener {
        void offlineClearCallLogRequestSucceed(int id);

        void offlineClearCallLogRequestFailed(AppServiceError error, int id);
    }

    /**
     * When the network is unavailable nothing is sent and no callback runs, so the caller's stored
     * row is kept.
     */
    public void clearCallDetail(String jsonString, String endPoint, int id) {
        ClearCallLogAsync async = new ClearCallLogAsync();
        async.ClearCallLogDetail(jsonString, endPoint);
        mColoumID = id;
    }

    @Override
    public void requestFailed(AppServiceError error) {

        if (error != null && error.networkResponse != null) {
            Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: " + error.networkResponse.statusCode);
        } else {
            Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: " + error.getMessage());
        }
        if (_listener != null) {
            _listener.offlineClearCallLogRequestFailed(error, mColoumID);
        }
    }

    @Override
    public void requestSucceeded(Object object) {
        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: Success");

        if (_listener != null) {
            _listener.offlineClearCallLogRequestSucceed(mColoumID);
        }
    }

    public void clearCallLogFromServer(String jsonString, String endPoint) {
        try {
            // Both values set means POST; only the endpoint set means DELETE; a null endpoint
            // sends nothing. A stored string that fails to parse is caught and printed with no
            // callback, so its row is not deleted.
            if (jsonString != null && endPoint != null) {
                JSONObject jsonObject = new JSONObject(jsonString);
                clearSelectedCallLog(jsonObject, endPoint);
            } else if (endPoint != null) {
                clearCallLogByType(endPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearSelectedCallLog(JSONObject jsonObject, String endPoint) {
        Map<String, String> headers = new HashMap<String, String>();
        // The POST path asks for a gzip response.
        headers.put("Accept-Encoding", "gzip");
        JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getCallLogUrl(), endPoint)
                .setJSONRequest(jsonObject)
                .setMethod(Request.Method.POST)
                .setJsonListener(this)
                .setErrorListener(this)
                .setRequestType("json")
                .setHeaders(headers)
                .build();

        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request URL:" + App.getInstance().getCallLogUrl() + endPoint.toString());
        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request JSON:" + jsonObject.toString());

        AppRequestQueue.getInstance().addToRequestQueue(request);
    }

    private void clearCallLogByType(String toQuery) {

        // A DELETE with no body; the response is parsed into ClearCalllogResponse.
        JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getCallLogUrl(), toQuery)
                .setMethod(Request.Method.DELETE)
                .setJsonListener(this)
                .setErrorListener(this)
                .setClass(ClearCalllogResponse.class)
                .setRequestType("gson")
                .build();

        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request:" + App.getInstance().getCallLogUrl() + toQuery);

        AppRequestQueue.getInstance().addToRequestQueue(request);
    }


    /**
     * Runs on the calling thread and does nothing when offline.
     */
    private class ClearCallLogAsync {
        public void ClearCallLogDetail(String jsonString, String endPoint) {
            if (Utilities.isNetworkAvailable()) {
                setListener(OfflineClearCallLogService.this);
                clearCallLogFromServer(jsonString, endPoint);
            }
        }
    }
}
