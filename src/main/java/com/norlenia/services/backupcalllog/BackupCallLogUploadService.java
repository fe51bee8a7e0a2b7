/*
 * Uploads a JSON call log backup for the current user and reports the outcome as a boolean.
 * uploadBackupCallLogWithToken queues a PUT to "/calllog/<user number>" with a RequestFuture as
 * both listeners and blocks on it. Calling it on the thread Volley delivers responses on would
 * therefore just wait out the timeout. Results flow only through the future, not through the empty
 * AppService callbacks.
 */
package com.norlenia.services.backupcalllog;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class BackupCallLogUploadService extends AppService {

    private static final String TAG = "BackupCallLogUploadService";
    private final StringBuffer REST_RESOURCE =new StringBuffer("/calllog");

    public boolean uploadBackupCallLogWithToken(final JSONObject jsonArray) {


        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        // Copies the field so each call appends the phone number to a fresh buffer instead of
        // growing the shared "/calllog" value.
        StringBuffer resource = new StringBuffer(REST_RESOURCE);
        resource.append("/"+Utilities.removePlusFromPhoneNo(User
                .getInstance().getPhoneNumber()));

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new RequestObjectFactory.Builder(
                App.getInstance().getCallLogUrl(), resource.toString())
                .setJSONRequest(jsonArray)
                .setMethod(com.android.volley.Request.Method.PUT)
                .setJsonListener(future).setErrorListener(future)
                .setRequestType("json").setHeaders(headers).build();
        AppRequestQueue
                .getInstance().addToRequestQueue(
                request);
        try {
            // Any response within 180 seconds counts as success, without inspecting its content; a
            // timeout, an interruption or an error response returns false.
            future.get(180, TimeUnit.SECONDS); // blocks until the response arrives or the timeout passes
            return true;
        } catch (TimeoutException e) {
            Logger.debug(TAG, "Call log upload failed");
            e.printStackTrace();
        }catch (InterruptedException e) {
            Logger.debug(TAG, "Call log upload failed");
            e.printStackTrace();
        } catch (ExecutionException e) {
            Logger.debug(TAG, "Call log upload failed");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void requestFailed(AppServiceError error) {

    }

    @Override
    public void requestSucceeded(Object responseObject) {

    }

}
