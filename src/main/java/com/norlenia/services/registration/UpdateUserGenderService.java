/*
 * Updates a user's gender by POSTing {"gender":"M"} or {"gender":"F"} to /users/ followed by the
 * phone number and "/gender", then relays the server's answer to the listener from the latest
 * call. The service registers itself as the listener, so results come back through the AppService
 * callbacks requestSucceeded and requestFailed. Failures are re-posted to the main thread, and
 * successes are passed on directly.
 */
package com.norlenia.services.registration;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserGenderService extends AppService {

    private static final String  KEY_GENDER =  "gender";
    private final StringBuffer REST_RESOURCE = new StringBuffer("/users/");
    private String TAG = UpdateUserEmailService.class.getSimpleName();
    /**
     * Overwritten by each call; all later callbacks go to the listener of the most recent call.
     */
    private RequestListener<Object> _listener;

    public UpdateUserGenderService() {

    }

    public void updateUserGender(final User user, final RequestListener<Object> listener) {

        _listener = listener;
        setListener(this);
        // An empty phone number posts only runnableErrorPost and returns, without notifying the
        // listener.
        if (user.getPhoneNumber().equalsIgnoreCase("")) {
            new Handler(Looper.getMainLooper()).post(runnableErrorPost);
            return;
        }
        // Cuts the buffer back to "/users/" so the previous phone and "/gender" segments do not
        // remain before the new path is appended.
        REST_RESOURCE.setLength("/users/".length());
        REST_RESOURCE.append(Utilities.removePlusFromPhoneNo(user.getPhoneNumber()));

        REST_RESOURCE.append("/gender");
        JSONObject requestData = getJSONRequest(user);


        JsonObjectRequest request = new RequestObjectFactory.
                Builder(REST_RESOURCE.toString()).
                setMethod(Request.Method.POST).
                setJSONRequest(requestData).
                setJsonListener(this).
                setErrorListener(this).
                setRequestType("json").
                build();

        AppRequestQueue.getInstance().addToRequestQueue(request);


    }

    /**
     * Any gender other than the two constants gives an empty object {}, and that empty body is
     * still sent.
     */
    private JSONObject getJSONRequest(User user) {
        JSONObject requestData = new JSONObject();

        try {
            if (user.getUserGender() == User.GENDER_MALE) {
                requestData.put(KEY_GENDER, "M");
            } else if (user.getUserGender() == User.GENDER_FEMALE) {
                requestData.put(KEY_GENDER, "F");
            }


        } catch (JSONException e) {
        }

        return requestData;

    }

    /**
     * Posting to the main looper lets a failure coming from any thread reach the listener on the
     * UI thread.
     */
    private void onError(final AppServiceError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onResponseError(error);
            }
        });
    }

    @Override
    public void requestFailed(AppServiceError e) {
        onError(e);
    }

    @Override
    public void requestSucceeded(Object response) {
        // Delivered without a thread switch, on whichever thread calls requestSucceeded.
        _listener.onRequestComplete(response);
    }
}
