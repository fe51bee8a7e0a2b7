/*
 * Stand-in for the Google+ API of Google Play services (play-services-plus, not served; the
 * Google+ service itself no longer exists). Until a run or test that plays the user signs a
 * person in (signIn), a client built with Plus.API never connects: its connection attempt fails
 * with ConnectionResult.API_UNAVAILABLE, which reaches the app's OnConnectionFailedListener, and
 * PeopleApi answers that there is no current person and that people cannot be loaded; AccountApi
 * knows no account. Once signed in, clients connect and PeopleApi and AccountApi answer with the
 * given account, person and visible people.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class Plus {

    public static final Api<PlusOptions> API = new Api<>("Plus.API", new UnavailableClientBuilder(),
            new Api.ClientKey<UnavailableClient>());

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    /** The signed-in user (null: nobody) and the people visible to them. */
    private static volatile String sAccountName;
    private static volatile Person sCurrentPerson;
    private static volatile List<Person> sVisiblePeople = new ArrayList<>();

    /** What the user's device would hold: the account signed in, its profile, its circles. */
    public static void signIn(String accountName, Person currentPerson, Person... visiblePeople) {
        sAccountName = accountName;
        sCurrentPerson = currentPerson;
        sVisiblePeople = new ArrayList<>(Arrays.asList(visiblePeople));
    }

    public static void signOut() {
        sAccountName = null;
        sCurrentPerson = null;
        sVisiblePeople = new ArrayList<>();
    }

    public static final People PeopleApi = new People() {
        @Override
        public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient googleApiClient, String pageToken) {
            final boolean connected = googleApiClient != null && googleApiClient.isConnected();
            final Status status = new Status(connected ? CommonStatusCodes.SUCCESS : CommonStatusCodes.API_NOT_CONNECTED);
            final List<Person> people = connected ? sVisiblePeople : new ArrayList<Person>();
            return PendingResults.<LoadPeopleResult>immediatePendingResult(new LoadPeopleResult() {
                @Override
                public PersonBuffer getPersonBuffer() {
                    return new PersonBuffer(people);
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            return googleApiClient != null && googleApiClient.isConnected() ? sCurrentPerson : null;
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            return googleApiClient != null && googleApiClient.isConnected() ? sAccountName : null;
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
        }
    };

    private Plus() {
    }

    /** Plus.API takes no options. */
    public static final class PlusOptions implements Api.ApiOptions.Optional {
        private PlusOptions() {
        }
    }

    private static final class UnavailableClientBuilder extends Api.AbstractClientBuilder<UnavailableClient, PlusOptions> {
        @Override
        public UnavailableClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                PlusOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            return new UnavailableClient(looper, connectionCallbacks);
        }
    }

    /**
     * A client of a service that is not there: while nobody is signed in every connection attempt
     * fails, reported on the client's looper as GoogleApiClient requires; otherwise it connects:
     * the binding succeeds, and once asked for its service it reports itself connected.
     */
    private static final class UnavailableClient implements Api.Client {

        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mConnectionCallbacks;
        private volatile boolean mConnected;

        UnavailableClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            mHandler = new Handler(looper);
            mConnectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnected = sAccountName != null;
                    callbacks.onReportServiceBinding(mConnected ? ConnectionResult.RESULT_SUCCESS
                            : new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mConnectionCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
