/*
 * Fetches a page of backed-up call log entries for the current user and passes them to a
 * registered Listener. getCallDetail builds a query path from the user's phone number and the
 * optional BackupQueryParam. When the network is unavailable it tries to answer from the Volley
 * cache; otherwise it queues a GET whose result Gson parses into BackupCalllogResponseArrayList
 * and whose success and error callbacks are routed back to this service. requestSucceeded and
 * requestFailed forward results to the listener, so setCallDetailReqListener must be called first
 * or results are dropped.
 */
package com.norlenia.services.backupcalllog;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norlenia.App;
import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.model.BackupCallLogModel;
import com.norlenia.model.BackupCalllogResponseArrayList;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class BackupCallLogDownloadService extends AppService {

    private Listener _listener;

    private final String REST_RESOURCE = "/calllog/";
    private String TAG = "BackupCallLogAppService";

    public interface Listener {

        void callDetailReceived(List<BackupCallLogModel> callList);
        void callDetailRequestFailed(AppServiceError error);

    }

    public void setCallDetailReqListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Returns without waiting for a network answer: a cached answer is delivered on the calling
     * thread before this returns, while a network answer arrives later through the queue.
     */
    public void getCallDetail(final BackupQueryParam params, boolean isRestoreTime) {

        new BackupCallDetailAsync().getCallDetail(params);

    }

    @Override
    public void requestFailed(AppServiceError error) {
        if (_listener != null) {
            _listener.callDetailRequestFailed(error);
        }
    }

    @Override
    public void requestSucceeded(Object object) {

        BackupCalllogResponseArrayList callList = (BackupCalllogResponseArrayList) object;
        if (_listener != null) {
            // A null parsed list is reported as a failure with a null error, so listeners must
            // handle a null AppServiceError.
            if(callList == null){
                _listener.callDetailRequestFailed(null);
            } else {
                _listener.callDetailReceived(callList.getList());
            }
        }

    }

    private class BackupCallDetailAsync {

        public void getCallDetail(final BackupQueryParam params) {
            setListener(BackupCallLogDownloadService.this);

            String url = getQueryUrlFromRequestParams(params);

            if (!Utilities.isNetworkAvailable()) {
                // offline: answer from the cached response if there is one
                String key = App.getInstance().getCallLogUrl() + url;
                // The key joins the call-log base URL and the query path, the same two parts
                // handed to the request builder below, so only a response cached for the exact
                // same query string is found.
                Cache.Entry entry = (Cache.Entry) AppRequestQueue
                        .getInstance().getCachedResponseFromQueue(key);
                // With no cached copy the call fails with a null error and no network request is
                // attempted.
                if (entry == null) {
                    requestFailed(null);
                    return;
                } else {
                    // If the cached bytes cannot be decoded or parsed, execution leaves this block
                    // and the network request below is queued anyway.
                    try {
                        String jsonString = new String(entry.data, "UTF-8");
                        BackupCalllogResponseArrayList callList = new Gson()
                                .fromJson(jsonString, BackupCalllogResponseArrayList.class);
                        requestSucceeded(callList);
                        return;
                    } catch (UnsupportedEncodingException | JsonSyntaxException ignored) {

                    }
                }
            }


            JsonObjectRequest request = new RequestObjectFactory.Builder(
                    App.getInstance().getCallLogUrl(), url)
                    .setMethod(Request.Method.GET)
                    .setJsonListener(
                            BackupCallLogDownloadService.this)
                    .setErrorListener(
                            BackupCallLogDownloadService.this)
                    .setClass(BackupCalllogResponseArrayList.class)
                    .setRequestType("gson")
                    .build();

            AppRequestQueue
                    .getInstance().addToRequestQueue(
                    request);
        }

    }

    /**
     * Builds the path and query. For example, call_time 1000, limit 50, call type CALL_TYPE_ALL
     * and no contact number give "/calllog/<user number>?call_time=1000&count=50"; with null
     * params the result ends in a bare "?".
     */
    private String getQueryUrlFromRequestParams(BackupQueryParam params) {

        StringBuilder queryString = new StringBuilder();
        queryString.append(REST_RESOURCE)
                .append(Utilities.removePlusFromPhoneNo(User
                        .getInstance().getPhoneNumber())).append("?");

        List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

        if (params != null) {
            nameValuePairs.add(new BasicNameValuePair("call_time", String.valueOf(params.getTimeStamp())));
            nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(params.getLimit())));
        }

        // call_type is left out for CALL_TYPE_ALL, so the query then carries no call type filter.
        if (params != null && params.getCallType() != CallLogQuery.CALL_TYPE_ALL) {
            nameValuePairs.add(new BasicNameValuePair(
                    "call_type", String.valueOf(params.getCallType())));
        }
        // The contact number is normalized with the user's country code and then passed through
        // the same plus removal as the user number in the path.
        if (params != null && params.getContactPhoneNumber() != null) {
            nameValuePairs.add(new BasicNameValuePair(
                    "phone_number", Utilities.removePlusFromPhoneNo(Utilities.getNormalizedNumber(
                    params.getContactPhoneNumber(),
                    User.getInstance().getCountryCode()))));

        }

        // URLEncodedUtils percent-encodes each name and value as UTF-8 and joins the pairs with
        // '&'; an empty list gives an empty string.
        String paramString = URLEncodedUtils.format(nameValuePairs,
                "utf-8");
        queryString.append(paramString);
        return queryString.toString();
    }

}
