package com.norlenia.services.token;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

/**
 * Provides a blocking and non-blocking way to return and use token for authenticating requests
 */
public class TokenService {

  public String TAG = "token";
  public static boolean SECURITY_ENABLED = true;
  private Activity mActivityContext;

  public TokenService(Activity activityContext) {
    mActivityContext = activityContext;
  }

  /**
   * Get Holaa Token into User Object
   * Run In a Service Thread
   */
  public void validateGoogleAccount() {
    String token = "";

    // A cached token is reused only under auth type 2 and only while not expired. Otherwise the
    // User token is replaced later from a background thread, possibly with "".
    if (Utilities.getCurrentAuthType() == 2) {
      String holaaToken = AppPreferences.getString("sp_app_auth_holaa_token");
      //valid Token
      if (!Utilities.isEmpty(holaaToken) && !Utilities.isAuthTokenExpired()) {
        User.getInstance().setToken(holaaToken);
        token = holaaToken;
      }
    }

    if (Utilities.isEmpty(token)) {
      // Run in a Service Thread.
      new Thread(new Runnable() {
        @Override public void run() {
          User.getInstance().setToken(
              getAndUseAuthTokenBlocking(User.getInstance().getEmailId()));
        }
      }).start();
    }
  }

  /**
   * Returns an auth token, blocking until it is retrieved
   */
  public String getAndUseAuthTokenBlocking(final String emailId) {
    String token = "";

    // With security disabled, no token is fetched and "" is returned.
    if (!SECURITY_ENABLED) {
      return "";
    }

    // check for google play service availability. If available, get auth token
    if (isGooglePlayServiceAvailable() &&
        !User.getInstance().getCountryCode().equalsIgnoreCase("IR") &&
        Utilities.getCurrentAuthType() == 1) {
      GoogleTokenService tokenService = new GoogleTokenService(mActivityContext);
      token = tokenService.getAuthTokenBlocking(emailId);
    }

    // if token is not found or gps is not available, let's get Authentication token from Holaa
    if (Utilities.getCurrentAuthType() == 2 || Utilities.isEmpty(token)) {
      HolaaAuthTokenService tokenService = new HolaaAuthTokenService(mActivityContext);
      token = tokenService.getAuthTokenBlocking();
      // if Holaa Authentication is not working as well, let's request again google auth token
      if (Utilities.isEmpty(token) && isGooglePlayServiceAvailable()) {
        GoogleTokenService service = new GoogleTokenService(mActivityContext);
        token = service.getAuthTokenBlocking(emailId);
      }
    }
    Logger.debug(TAG, "Token retrieved: " + !Utilities.isEmpty(token));
    return token;
  }

  protected boolean isGooglePlayServiceAvailable() {
    int result = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(App.getInstance().getApplicationContext());
    return result == ConnectionResult.SUCCESS;
  }

  /**
   * Retry with exponential back-off
   */
  class Backoff {
    // Fields with default values
    private final static long INITIAL_WAIT = 1000;
    /**
     * Waits run 1000, 2000 then 4000 ms. Once the interval reaches 8000, shouldRetry is false, so
     * there are three retries. Use a new Backoff per top-level request.
     */
    private final static long MAX_BACKOFF = 8000;

    private long mWaitInterval = INITIAL_WAIT;

    public boolean shouldRetry() {
      return mWaitInterval < MAX_BACKOFF;
    }

    public void backoff() {
      if (mWaitInterval > 0) {
        try {
          Thread.sleep(mWaitInterval);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      mWaitInterval = (mWaitInterval == 0) ? INITIAL_WAIT : mWaitInterval * 2;
    }
  }
}
