/*
 * Stand-in for the Google+ Account API (play-services-plus, not served); see Plus.AccountApi.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    String getAccountName(GoogleApiClient googleApiClient);

    void clearDefaultAccount(GoogleApiClient googleApiClient);
}
