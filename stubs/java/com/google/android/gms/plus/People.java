/*
 * Stand-in for the Google+ People API (play-services-plus, not served); see Plus.PeopleApi.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public interface People {

    PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, String pageToken);

    Person getCurrentPerson(GoogleApiClient googleApiClient);

    /**
     * Unlike the Play services result, this one has no getNextPageToken.
     */
    interface LoadPeopleResult extends Result {

        PersonBuffer getPersonBuffer();
    }
}
