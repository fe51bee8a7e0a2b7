/*
 * Uploads a JSON avatar payload by POSTing it to the app's avatar base URL plus "/avatars", then
 * blocks the calling thread for up to 180 seconds on a RequestFuture that Volley completes. The
 * boolean result only reports whether the request finished without timeout, interruption or a
 * Volley error; the response body is never read. The AppService callbacks are empty, so the return
 * value is the only way a caller learns the outcome.
 */
package com.norlenia.services.social;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Upload Image referencing Social Contact.
 * Response Body not required. Assumes 200 Success
 */
public class SocialUploadService extends AppService {
  private final StringBuilder AVATAR_RESOURCE = new StringBuilder("/avatars");
  private final String TAG = SocialUploadService.class.getSimpleName();

  public boolean uploadSocialContactsImage(JSONObject socialUpdateResource) {
    RequestFuture<JSONObject> future = RequestFuture.newFuture();

    RequestObjectFactory.Builder requestBuilder =
        new RequestObjectFactory.Builder(App.getInstance().getAvatarUrl(),
            AVATAR_RESOURCE.toString())
            .setJSONRequest(socialUpdateResource)
            .setMethod(Request.Method.POST)
            .setJsonListener(future)
            .setErrorListener(future)
            .setRequestType("json");

    JsonObjectRequest updateContactImage = requestBuilder.build();
    AppRequestQueue.getInstance().addToRequestQueue(updateContactImage);
    // Starts as success; any of the three exceptions below flips it to false. A Volley error
    // response reaches here as an ExecutionException from the future.
    boolean isSuccessful = true;
    try {
      // The parsed JSONObject is discarded; a completed request of any content counts as success.
      future.get(180000, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | InterruptedException | ExecutionException e) {
      Logger.debug(TAG, "Social Image information upload failed");
      isSuccessful = false;
    }

    return isSuccessful;
  }

  @Override public void requestSucceeded(Object response) {

  }

  @Override public void requestFailed(AppServiceError e) {

  }
}
