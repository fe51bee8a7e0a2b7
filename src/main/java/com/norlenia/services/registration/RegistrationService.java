/*
 * Registers a user by sending a PUT with the user's JSON profile to /users/ followed by the phone
 * number. It then blocks the calling thread on a RequestFuture until the reply arrives or 180
 * seconds pass. A successful result goes straight to the listener on the calling thread, while
 * every failure is posted to the main thread through onError. The AppService success and failure
 * callbacks are empty because the future, not the service, receives the response.
 */
package com.norlenia.services.registration;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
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

public class RegistrationService extends AppService {

    private String TAG = RegistrationService.class.getSimpleName();
    /**
     * Reused across calls; each call truncates it back to "/users" before appending, so segments
     * from earlier calls never pile up.
     */
    private final StringBuffer REST_RESOURCE = new StringBuffer("/users");

    public RegistrationService() {

    }

    public Object registerUser(final User user, final RequestListener<Object> listener) {


        setListener(this);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("User-Agent", App.getInstance().getUserAgent());
        // An empty phone number ends the call early with two error signals on the main thread, the
        // base class's runnableErrorPost and a listener error, and null is returned.
        if (user.getPhoneNumber().equalsIgnoreCase("")) {
            new Handler(Looper.getMainLooper()).post(runnableErrorPost);
            onError(listener, new AppServiceError("service unavialable"));
            return null;
        }
        JSONObject requestData = getJSONRequest(user);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // Cuts the buffer back to the six characters of "/users", dropping the previous call's
        // phone segment before the new one is added.
        REST_RESOURCE.setLength("/users".length());
        REST_RESOURCE.append("/").append(Utilities.removePlusFromPhoneNo(user.getPhoneNumber()));

        JsonObjectRequest request = new RequestObjectFactory.
                Builder(REST_RESOURCE.toString()).
                setMethod(Request.Method.PUT).
                setJSONRequest(requestData).
                setJsonListener(future).
                setErrorListener(future).
                setClass(RegistrationModel.class).
                setRequestType("gson").
                setHeaders(headers).
                build();

        AppRequestQueue.getInstance().addToRequestQueue(request);
        try {
            // The future is both the success and the error listener, so a Volley error surfaces
            // here as ExecutionException; after 180 seconds the wait throws TimeoutException
            // instead.
            Object response = future.get(180, TimeUnit.SECONDS);
            // Runs on the thread that called registerUser, unlike errors, which are posted to the
            // main thread.
            listener.onRequestComplete(response);
        } catch (TimeoutException exception) {
            Logger.debug(TAG, "Unsuccessful Registeration- timedout" + exception.getMessage());
            onError(listener,exception);

        } catch (InterruptedException exception) {
            Logger.debug(TAG, "Unsuccessful Registeration " + exception.getMessage());
            onError(listener,exception);
        } catch (ExecutionException exception) {
            Logger.debug(TAG, "Unsuccessful Registeration" + exception.getMessage());
            onError(listener,exception);
        }
        // Always null; the outcome reaches the caller only through the listener.
        return null;
    }

    /**
     * Prints the stack trace, then delivers the exception to the listener on the main looper,
     * whatever thread the failure happened on.
     */
    private void onError(final RequestListener<Object> listener, final Exception e) {
        e.printStackTrace();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponseError(e);
            }
        });
    }

    private JSONObject getJSONRequest(User user) {
        return RegistrationBuilder.buildRequestDataFromModel(user);
    }

    @Override
    public void requestFailed(AppServiceError error) {
    }

    @Override
    public void requestSucceeded(Object response) {
    }
}
