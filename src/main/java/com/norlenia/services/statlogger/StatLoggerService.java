/*
 * Sends one stat-log POST to "/statLogger/install" or "/statLogger/activeUser", chosen by
 * requestType and optionally extended by a path suffix, with gzip, user-agent and authorization
 * headers. An optional map is turned into the JSON body. sendStatLog blocks its caller for up to
 * 180 seconds on a RequestFuture. A response is passed to the listener on that same thread, while
 * timeouts, interruptions and Volley errors are posted to the main looper through onError. The
 * listener is also kept in mListener so that requestSucceeded can forward responses to it.
 */
package com.norlenia.services.statlogger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.request.StatLoggerRequest;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues a throwaway request.
 */
public class StatLoggerService extends AppService {
  private String TAG = StatLoggerService.class.getSimpleName();

  RequestListener<Object> mListener;

  /**
   * Sends a stat log request and blocks until it completes.
   */
  public void sendStatLog(RequestListener<Object> listener, HashMap<String, String> values,
      final int requestType, String suffix) {
    // Stored so that the requestSucceeded override can reach the same listener that this call
    // reports to.
    mListener = listener;
    setListener(this);
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Accept-Encoding", "gzip");
    headers.put("User-Agent", App.getInstance().getUserAgent());
    // A registered user sends its own token. Otherwise the header gets whatever getGoogleToken
    // returns, which is null when the device has no Google account.
    if (User.getInstance().isRegistered()) {
      headers.put("Authorization", User.getInstance().getToken());
    } else {
      headers.put("Authorization", getGoogleToken());
    }

    // AuthType for statlog
    if (Utilities.getCurrentAuthType() == 2) {
      headers.put("authType", "1");
    }

    // With no body and no suffix there is nothing to send. runnableErrorPost is posted to the main
    // looper, and the method returns without queuing a request.
    if (values == null && Utilities.isEmpty(suffix)) {
      final Handler mHandler = new Handler(Looper.getMainLooper());

      mHandler.post(runnableErrorPost);

      return;
    }
    RequestFuture<JSONObject> future = RequestFuture.newFuture();
    StringBuilder resource = new StringBuilder(getRestResource(requestType));
    // For example, an install request with suffix "abc" gives "/statLogger/install/abc". An empty
    // suffix with a non-null map gives a trailing slash, "/statLogger/install/".
    if (suffix != null) {
      resource.append("/");
      resource.append(suffix);
    }
    RequestObjectFactory.Builder requestBuilder =
        new RequestObjectFactory.Builder(resource.toString()).setMethod(Request.Method.POST)
            .setJsonListener(future)
            .setErrorListener(future)
            .setRequestType("json")
            .setHeaders(headers);
    if (values != null) {
      requestBuilder.setJSONRequest(getJSONRequest(values));
    }
    JsonObjectRequest statLogRequest = requestBuilder.build();

    AppRequestQueue.getInstance().addToRequestQueue(statLogRequest);
    try {
      // Success is delivered synchronously on the calling thread, not posted to the main looper
      // like the error paths.
      JSONObject response = future.get(180000, TimeUnit.MILLISECONDS);
      listener.onRequestComplete(response);
    } catch (TimeoutException e) {
      Logger.debug(TAG, "Unsuccessful ADD STAT LOG- timedout TYPE:" + requestType + e.getMessage());
      onError(listener, e);
    } catch (InterruptedException e) {
      Logger.debug(TAG, "Unsuccessful ADD STAT LOG TYPE:" + requestType + e.getMessage());
      onError(listener, e);
    } catch (ExecutionException e) {
      Logger.debug(TAG, "Unsuccessful ADD STAT LOGTYPE:" + requestType + e.getMessage());
      onError(listener, e);
    }
  }

  /**
   * Marshals the failure to the main thread so that onResponseError runs there whatever thread
   * sendStatLog was called on.
   */
  private void onError(final RequestListener<Object> listener, final Exception e) {
    e.printStackTrace();
    Handler mainhandler = new Handler(Looper.getMainLooper());
    mainhandler.post(new Runnable() {
      @Override public void run() {
        listener.onResponseError(e);
      }
    });
  }

  @Override public void requestSucceeded(Object response) {
    if(mListener!=null) {
      mListener.onRequestComplete(response);
    }
  }

  @Override public void requestFailed(AppServiceError e) {
    Logger.error(TAG + "  ERROR STATLOGGER ");
  }

  /**
   * Every entry writes to the same two keys, "deviceId" and "deviceValue". The result therefore
   * holds only the last non-null pair that the HashMap iterator visits, and JSON errors on a pair
   * are ignored.
   */
  private JSONObject getJSONRequest(HashMap<String, String> values) {
    JSONObject innerDeviceObj = new JSONObject();
    Iterator it = values.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry pairs = (Map.Entry) it.next();
      try {

        if (pairs.getKey() != null && pairs.getValue() != null) {
          innerDeviceObj.put("deviceId", pairs.getKey().toString());
          innerDeviceObj.put("deviceValue", pairs.getValue().toString());
        }
      } catch (JSONException e) {
      }
    }

    return innerDeviceObj;
  }

  /**
   * Sets the first Google account name as the User's email, then returns the token the User
   * already holds. No token is fetched here, and the result is null when no account exists or the
   * name is empty.
   */
  private String getGoogleToken() {
    String token = null;
    String[] accountArray = getGoogleAccount();
    if (accountArray != null && accountArray.length > 0) {
      String emailId = accountArray[0];
      if (!Utilities.isEmpty(emailId)) {
        User.getInstance().setEmailId(emailId);
        token = User.getInstance().getToken();
      }
    }
    return token;
  }

  /**
   * Returns null rather than an empty array when there are no "com.google" accounts.
   */
  private String[] getGoogleAccount() {
    String[] accountList = null;
    AccountManager accountManager =
        AccountManager.get(App.getInstance().getApplicationContext());
    Account[] accounts = accountManager.getAccountsByType("com.google");
    if (accounts.length > 0) {
      accountList = new String[accounts.length];
      for (int i = 0; i < accounts.length; i++) {
        accountList[i] = accounts[i].name;
      }
    }

    return accountList;
  }

  /**
   * Unmatched types leave the resource empty, so the URL is just the suffix part, e.g. "/x" for
   * suffix "x".
   */
  private String getRestResource(final int requestType) {
    String url = "";

    switch (requestType) {
      case StatLoggerRequest.STAT_LOG_TYPE_INSTALL:
        url = "/statLogger/install";
        break;
      case StatLoggerRequest.STAT_LOG_TYPE_ACTIVEUSER:
        url = "/statLogger/activeUser";
    }

    return url;
  }
}
