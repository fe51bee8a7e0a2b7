/*
 * Fetches a Google auth token for an account email through GoogleAuthUtil, using a fixed audience
 * scope. It runs on the calling thread, and IOExceptions are retried with the shared Backoff. A
 * recoverable auth error starts Google's resolution screen through a PendingIntent instead of
 * returning a token. Any non-empty token marks the current auth type as 1. The account-picker and
 * toast helpers report setup problems with a configured string.
 */
package com.norlenia.services.token;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.utils.Utilities;

import java.io.IOException;

/**
 * Returns a Token for Google and Auth
 */

public class GoogleTokenService extends TokenService {
  /**
   * Activity passed by TokenService; when null, the notification helper does nothing, and the
   * account-picker helper shows the setup toast instead.
   */
  private Activity mActivityContext;

  public GoogleTokenService(Activity context) {
    super(context);
    mActivityContext = context;
  }

  private void displayGoogleAccountSetupScreen(Context context) {
    if (mActivityContext == null) {
      showToast(context);
      return;
    }

    try {
      GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
      int isGpsAvailable = instance.isGooglePlayServicesAvailable(context);

      if (isGpsAvailable == ConnectionResult.SUCCESS) {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
            new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, false, null,
            "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com", null, null);
        mActivityContext.startActivityForResult(intent, 1223);
      } else {
        showToast(context);
      }
    } catch (Exception | OutOfMemoryError e) {
      showToast(context);
    }
  }

  private void showToast(Context context) {
    if (context != null) {
      String toastMsg = context.getString(R.string.configure_google_account);
      App.getInstance().showToast(toastMsg, Toast.LENGTH_LONG);
    }
  }

  private void displayGoogleAuthNotification(Context context, Intent intent) {
    if (mActivityContext == null || intent == null) {
      return;
    }

    // NEW_TASK is added so the intent can be started from the application context used by the
    // caller, outside any activity task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);

    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

    try {
      pendingIntent.send();
    } catch (PendingIntent.CanceledException e) {
    }
  }

  /**
   * GoogleAuthUtil refuses to fetch tokens on the main thread. Its exception would be logged
   * below and "" returned, so call this from a worker thread.
   */
  protected String getAuthTokenBlocking(String emailId) {
    String token = getGoogleToken(emailId, new Backoff());

    Logger.debug(TAG, "Google account Token retrieved: " + !Utilities.isEmpty(token));
    return token;
  }

  /**
   * Token starts as "", so an empty email, a recoverable or permanent auth error, or any other
   * exception all yield "". Only an IOException triggers a retry.
   */
  private String getGoogleToken(String emailId, TokenService.Backoff backoff) {
    Context ctx = App.getInstance().getApplicationContext();
    String token = "";

    try {
      Bundle token_bundle = new Bundle();
      if (!Utilities.isEmpty(emailId)) {
        token = GoogleAuthUtil.getTokenWithNotification(ctx, emailId,
            "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com",
            token_bundle);
      }
    } catch (UserRecoverableAuthException userAuthEx) {
      // Starts the intent that lets the user resolve the problem; this call still returns "".
      displayGoogleAuthNotification(ctx, userAuthEx.getIntent());
    } catch (GoogleAuthException gaEx) {
      // Auth error (permanent)
    } catch (IOException ioEx) {
      // Network error. retry with backoff
      if (backoff.shouldRetry()) {
        // Sleeps 1, 2, then 4 seconds before the second, third and fourth attempts. After the wait
        // reaches 8000 ms, shouldRetry is false, so at most four attempts are made.
        backoff.backoff();
        // recursive call
        token = getGoogleToken(emailId, backoff);
      } else {
        Logger.error(ioEx.getMessage(), ioEx);
        token = "";
      }
    } catch (Exception e) {
      Logger.error(e.getMessage(), e);
    }

    // Also reached in each recursive level, so a token from a retry sets the auth type both there
    // and again here.
    if (!Utilities.isEmpty(token)) {
      Utilities.setCurrentAuthType(1);
    }

    return token;
  }

}
