/*
 * Obtains an app auth token by POSTing device and user identifiers to the auth base URL at
 * "/users/auth/<normalized number>/token". The response is parsed into a HolaaTokenModel by the
 * "gsonauthtokenrequest" request type. The caller's thread waits up to 30 seconds; a token that
 * arrives is persisted through Utilities for later reuse. Timeouts and Volley errors are retried
 * recursively with the Backoff passed in. The result is null if the queue refuses the request, and
 * "" on every other failure.
 */
package com.norlenia.services.token;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.HolaaTokenModel;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs blocking operation to return token to be used for authenticating requests
 */
public class HolaaAuthTokenService extends TokenService {
  public static boolean SECURITY_ENABLED = true;
  private String TAG = HolaaAuthTokenService.class.getSimpleName();

  /**
   * JSON keys of the request body. The first holds the normalized phone number and the others the
   * email, device unique id and user agent.
   */
  private final String REQ_PARAM_PHONE_NUMBER = "xhhgsnk234get";
  private final String REQ_PARAM_EMAILID = "nckdaf2985jdjf";
  private final String REQ_PARAM_ANDROID_ID = "skjskf234673df";
  private final String REQ_PARAM_USER_AGENT = "kfsrity345hvl";
  private final StringBuffer REST_RESOURCE = new StringBuffer("/users/auth");

  public HolaaAuthTokenService(Activity activity) {
    super(activity);
  }

  protected String getAuthTokenBlocking() {
    String authToken = getAuthToken(new Backoff());
    Logger.debug(TAG, "Holaa Auth Token retrieved: " + !Utilities.isEmpty(authToken));
    return authToken;
  }

  /**
   * The registered branch reads User.getInstance() rather than the parameter; both callers here
   * pass that same singleton.
   */
  private String getUserNormalizedNo(User user) {
    String userNo;

    if (user.isRegistered()) {
      userNo = Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber());
    } else {
      userNo = Utilities.removePlusFromPhoneNo(
          Utilities.getNormalizedNumber(user.getPhoneNumber(), user.getCountryCode()));
    }
    return userNo;
  }

  private String getAuthToken(TokenService.Backoff backoff) {
    String token = "";
    RequestFuture<JSONObject> future = RequestFuture.newFuture();

    StringBuilder tempResource = new StringBuilder(REST_RESOURCE);
    User userObject = User.getInstance();
    String normalizedNo = getUserNormalizedNo(userObject);
    // For a normalized number "123", the resource becomes "/users/auth/123/token".
    tempResource.append("/").append(normalizedNo).append("/token");
    String finalResource = tempResource.toString();

    RequestObjectFactory.Builder requestBuilder =
        new RequestObjectFactory.Builder(App.getInstance().getAuthBaseUrl(), finalResource)
            .setMethod(Request.Method.POST)
            .setJSONRequest(getJSONRequestObj(userObject))
            .setJsonListener(future)
            .setErrorListener(future)
            .setClass(HolaaTokenModel.class)
            .setRequestType("gsonauthtokenrequest");
    JsonObjectRequest jsonObjRequest = requestBuilder.build();
    boolean isScheduled = AppRequestQueue.getInstance().addToRequestQueue(jsonObjRequest);
    // Returns null, not "", so callers that only test for emptiness must also handle null.
    if (!isScheduled) {
      return null;
    }
    try {
      // A HolaaTokenModel object comes back with the token information
      Object response = future.get(30000, TimeUnit.MILLISECONDS);

      // Any other response type leaves token as "".
      if (response instanceof HolaaTokenModel) {
        HolaaTokenModel authToken = (HolaaTokenModel) response;
        token = authToken.getToken();
        // Persist this for future retrievals
        Utilities.persistHolaaAuthToken(authToken);
      }
    } catch (InterruptedException e) {
      // Interrupted: keep the interrupt status and stop without retrying.
      jsonObjRequest.cancel();
      Thread.currentThread().interrupt();
    } catch (TimeoutException | ExecutionException e) { // try again
      Logger.debug(TAG, "Unsuccessful Holaa token request" + e.getMessage());
      // Each retry builds a fresh future and request. With waits of 1, 2 and 4 seconds, the worst
      // case is four 30-second timeouts plus 7 seconds, about 127 seconds.
      if (backoff.shouldRetry()) {
        backoff.backoff();
        token = getAuthToken(backoff);
      }
    } catch (Exception e) {
      Logger.error(e.getMessage(), e);
    }
    return token;
  }

  /**
   * Phone and email are added only when non-empty, while device id and user agent are always
   * attempted. A JSONException stops at the failing key and returns whatever was added before it.
   */
  private JSONObject getJSONRequestObj(User user) {
    JSONObject deviceObj = new JSONObject();

    try {
      //JSON for phone no
      if (!Utilities.isEmpty(user.getPhoneNumber())) {
        deviceObj.put(REQ_PARAM_PHONE_NUMBER, getUserNormalizedNo(user));
      }

      //JSON for email id
      if (!Utilities.isEmpty(user.getEmailId())) {
        deviceObj.put(REQ_PARAM_EMAILID, user.getEmailId());
      }

      deviceObj.put(REQ_PARAM_ANDROID_ID, App.getInstance().getDeviceUniqueId());
      deviceObj.put(REQ_PARAM_USER_AGENT, App.getInstance().getUserAgent());
    } catch (JSONException e) {
      // JSON Construction failed: do nothing
    }
    return deviceObj;
  }
}
