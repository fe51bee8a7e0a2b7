/*
 * Clears call-log entries for the current user on the server, or stores the request locally when
 * the device is offline. clearCallDetail stores the query param in a field, then ClearCallLogAsync
 * checks the network. When online, clearCallLogFromServer picks one of three request shapes. When
 * offline, saveCallLogToDB writes the JSON body and endpoint on a background thread and the
 * caller's listener is told at once. Both response callbacks call the param's listener with null,
 * so the listener learns only that the request finished, not whether it succeeded.
 */
package com.norlenia.services.clearcalllog;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.App;
import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.logger.Logger;
import com.norlenia.model.ClearCallLogModel;
import com.norlenia.model.ClearCalllogResponse;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.ClearCallLogDaoImpl;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class for clearing calllog from the server
 */

public class ClearCallLogService extends AppService {
    /**
     * Every endpoint starts with this prefix followed by the user's own number without '+'.
     */
    private final String REST_RESOURCE = "/calllog/";
    /**
     * The response callbacks read this field when the response arrives, so they report to
     * whichever param was stored last.
     */
    private ClearCallLogQueryParam mClearCallLogQueryParam;

    /**
     * Clearing the call log from server, stores the param and executes ClearCallLogAsync.ClearCallLogDetail().
     *
     * @param queryParam parameters needed to clear calllog from server
     */
    public void clearCallDetail(ClearCallLogQueryParam queryParam) {
        ClearCallLogAsync async = new ClearCallLogAsync();
        // Must be set before ClearCallLogDetail runs, because that method reads the field instead
        // of taking an argument.
        mClearCallLogQueryParam = queryParam;
        async.ClearCallLogDetail();
    }

    /**
     * Implement and override the requestFailed method of {@link AppService}
     *
     * @param error Request failed error from server
     */
    @Override
    public void requestFailed(AppServiceError error) {

        if (error != null && error.networkResponse != null) {
            Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: " + error.networkResponse.statusCode);
        } else {
            Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: " + error.getMessage());
        }
        if (mClearCallLogQueryParam.getListener() != null) {
            // Called the same way on success and failure, with a null result.
            mClearCallLogQueryParam.getListener().onRequestComplete(null);
        }
    }

    /**
     * Implement and override the requestSucceeded method of {@link AppService}
     *
     * @param object Request success response from server
     */
    @Override
    public void requestSucceeded(Object object) {
        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request Response: Success");

        if (mClearCallLogQueryParam.getListener() != null) {
            mClearCallLogQueryParam.getListener().onRequestComplete(null);
        }
    }

    /**
     * Constuct JSONobject based on the param and clears selected calllogs from server
     *
     * @param queryParam parameters needed to clear calllog from server
     */
    public void clearCallLogFromServer(ClearCallLogQueryParam queryParam) {

        // Three cases in order: CALL_TYPE_NONE with a non-empty list posts the selected entries;
        // CALL_TYPE_ALL with a contact number deletes all of that contact's calls; a null number
        // deletes by call type. Input matching none of these sends nothing, so neither callback
        // runs.
        if (queryParam.getCallType() == CallLogQuery.CALL_TYPE_NONE && queryParam.getClearCallLogModelList() != null && !queryParam.getClearCallLogModelList().isEmpty()) {
            JSONObject jsonObject = getClearCallLogModelJSON(queryParam.getClearCallLogModelList());
            // Null when the backup-date check filtered out every entry; then no request is sent
            // and the listener is not called.
            if (jsonObject != null) {
                clearSelectedCallLog(jsonObject);
            }
        } else if (queryParam.getCallType() == CallLogQuery.CALL_TYPE_ALL && queryParam.getContactPhoneNumber() != null) {
            // Gives an endpoint such as "/calllog/<user number>/phonenumber/<normalized contact
            // number without +>".
            String param = deleteQueryForContactNumber(queryParam.getContactPhoneNumber());
            clearCallLogByType(param);
        } else if (queryParam.getContactPhoneNumber() == null) {
            String param = deleteQueryForCallType(queryParam.getCallType());
            clearCallLogByType(param);
        }
    }

    /**
     * Sends the request to clear the selected calllog from server
     *
     * @param jsonObject json request to clear the selected calllog
     */
    public void clearSelectedCallLog(JSONObject jsonObject) {
        Map<String, String> headers = new HashMap<String, String>();
        // Only the POST path asks for a gzip response.
        headers.put("Accept-Encoding", "gzip");
        StringBuilder builder = new StringBuilder();
        builder.append(REST_RESOURCE);
        builder.append(Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
        builder.append("/callentry");
        JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getCallLogUrl(), builder.toString())
                .setJSONRequest(jsonObject)
                .setMethod(Request.Method.POST)
                .setJsonListener(this)
                .setErrorListener(this)
                .setRequestType("json")
                .setHeaders(headers)
                .build();

        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request URL:" + App.getInstance().getCallLogUrl() + builder.toString());
        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request JSON:" + jsonObject.toString());

        AppRequestQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Clear the selected calllog by its type
     *
     * @param toQuery Endpoint to clear calllog
     */
    private void clearCallLogByType(String toQuery) {

        // A DELETE with no body; the response is parsed into ClearCalllogResponse with the "gson"
        // request type.
        JsonObjectRequest request = new RequestObjectFactory.Builder(App.getInstance().getCallLogUrl(), toQuery)
                .setMethod(Request.Method.DELETE)
                .setJsonListener(this)
                .setErrorListener(this)
                .setClass(ClearCalllogResponse.class)
                .setRequestType("gson")
                .build();

        Logger.debug(getClass().getSimpleName(), "Call_Log_delete::Delete Request URL:" + App.getInstance().getCallLogUrl() + toQuery);

        AppRequestQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Constructing the endpoint based on type=phonenumber
     *
     * @param selectedContactPhoneNo selected phone number
     */
    private String deleteQueryForContactNumber(String selectedContactPhoneNo) {
        StringBuilder builder = new StringBuilder();
        builder.append(REST_RESOURCE);
        builder.append(Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
        if (selectedContactPhoneNo != null) {
            builder.append('/');
            builder.append("phonenumber");
            builder.append('/');
            builder.append(Utilities.removePlusFromPhoneNo(Utilities.getNormalizedNumber(selectedContactPhoneNo, User.getInstance().getCountryCode())));
        }
        return builder.toString();
    }

    /**
     * Constructing the endpoint based on type=calltype
     *
     * @return endpoint
     */
    private String deleteQueryForCallType(int callType) {
        StringBuilder builder = new StringBuilder();
        builder.append(REST_RESOURCE);
        builder.append(Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
        // A negative call type leaves only "/calllog/<user number>"; call type 3 gives
        // "/calllog/<user number>/calltype/3".
        if (callType > -1) {
            builder.append('/');
            builder.append("calltype");
            builder.append('/');
            builder.append(callType);
        }
        return builder.toString();
    }

    /**
     * Getter method for required json object to clear the selected calllogs
     *
     * @param clearCallLogModelList calllog list which is to be cleared
     */
    private JSONObject getClearCallLogModelJSON(ArrayList<ClearCallLogModel> clearCallLogModelList) {
        JSONObject json = null;
        try {
            JSONArray array = new JSONArray();
            for (ClearCallLogModel aClearCallLogModelList : clearCallLogModelList) {

                // A stored value of -1 means no server backup time is recorded, so every entry is
                // sent. Otherwise only entries dated strictly before it are sent: with a backup at
                // 1000, an entry at 900 is sent and one at 1000 is skipped.
                long calllog_server_backup = AppPreferences.getLong("call_log_server_backup");
                long call_date = aClearCallLogModelList.getDate();

                if (calllog_server_backup == -1 || call_date < calllog_server_backup) {
                    JSONObject clearCallLog = new JSONObject();
                    clearCallLog.put("call_type", aClearCallLogModelList.getCall_type());
                    clearCallLog.put("call_time", aClearCallLogModelList.getDate());
                    clearCallLog.put("phone_number", aClearCallLogModelList.getNumber());

                    array.put(clearCallLog);
                }
            }
            // An empty array gives null, which callers treat as nothing to clear.
            if (array.length() > 0) {
                json = new JSONObject();
                json.put("call_entry", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Saving the selected calllogs to local database
     *
     * @param queryParam parameters needed to clear calllog from server
     */
    private void saveCallLogToDB(ClearCallLogQueryParam queryParam) {
        // The database write runs on a new thread, so the caller returns before the row is stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonObject = null;
                String endPoint = null;

                if (queryParam.getCallType() == CallLogQuery.CALL_TYPE_NONE && queryParam.getClearCallLogModelList() != null && !queryParam.getClearCallLogModelList().isEmpty()) {
                    jsonObject = getJsonObjectToSaveDB(queryParam.getClearCallLogModelList());
                    if (jsonObject != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(REST_RESOURCE);
                        builder.append(Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
                        builder.append("/callentry");
                        endPoint = builder.toString();
                    } else {
                        // Nothing is saved when every selected entry was filtered out by the
                        // backup date.
                        return;
                    }

                } else if (queryParam.getCallType() == CallLogQuery.CALL_TYPE_ALL && queryParam.getContactPhoneNumber() != null) {
                    endPoint = deleteQueryForContactNumber(queryParam.getContactPhoneNumber());
                } else if (queryParam.getContactPhoneNumber() == null) {
                    endPoint = deleteQueryForCallType(queryParam.getCallType());
                }

                // jsonObject stays null for the by-number and by-type cases; the replay path uses
                // that null to choose DELETE over POST.
                new ClearCallLogDaoImpl().saveCallLogsToDB(jsonObject, endPoint);
            }
        }).start();

    }

    /**
     * Function to get the jsonobject from the calllog selected (to clear calllog)
     *
     * @param clearCallLogModelList Calllog that need to cleared
     */
    public String getJsonObjectToSaveDB(ArrayList<ClearCallLogModel> clearCallLogModelList) {
        // Returns the serialized body, or null for a null or empty list or when every entry was
        // filtered out.
        if (clearCallLogModelList != null && !clearCallLogModelList.isEmpty()) {
            JSONObject jsonObject = getClearCallLogModelJSON(clearCallLogModelList);
            if (jsonObject != null)
                return jsonObject.toString();
        }
        return null;
    }


    /**
     * Sends the request when the network is available, otherwise saves it to the local database
     */
    private class ClearCallLogAsync {
        public void ClearCallLogDetail() {
            if (Utilities.isNetworkAvailable()) {
                setListener(ClearCallLogService.this);
                clearCallLogFromServer(mClearCallLogQueryParam);
            } else {
                saveCallLogToDB(mClearCallLogQueryParam);
                // The offline listener call happens at once, before the background save has
                // finished.
                if (mClearCallLogQueryParam.getListener() != null) {
                    mClearCallLogQueryParam.getListener().onRequestComplete(null);
                }
            }
        }
    }
}
