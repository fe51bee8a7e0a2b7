/*
 * Checks how the app handles its server token through an authorized call, registerUser. The first
 * call must fetch a token, store it and set the auth type to 2. A second call must reuse that
 * token. Once the stored expiry has passed, a new token must be fetched. A token the server never
 * issued must be replaced when the call is retried. register blocks on the main looper until the
 * listener reports either outcome.
 */
package com.norlenia.services.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;


import com.norlenia.ServerSetup;
import com.norlenia.controller.RequestController;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.AppPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's token is fetched for the first authorized call, kept for the next ones and
 * renewed once it has expired; the server accepts the calls only with a token it issued.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTokenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        ServerSetup.registeredUser("15550100", "US");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenIsKeptAndRenewedWhenExpired() throws Exception {
        assertEquals("accepted", register());
        String first = AppPreferences.getString("sp_app_auth_holaa_token");
        assertNotNull(first);
        // The default of 1 passed here means a 2 can only come from the app having switched the
        // auth type.
        assertEquals(2, AppPreferences.getInt("sp_app_auth_type", 1));

        assertEquals("accepted", register());
        // The token has not expired yet, so the same one is sent again.
        assertEquals(first, AppPreferences.getString("sp_app_auth_holaa_token"));

        // An expiry one millisecond in the past forces the next call to fetch a new token.
        AppPreferences.putLong("sp_app_holaa_token_expires_in", System.currentTimeMillis() - 1);
        assertEquals("accepted", register());
        assertNotEquals(first, AppPreferences.getString("sp_app_auth_holaa_token"));
    }

    @Test
    public void tokenTheServerNoLongerKnowsIsReplacedOnRetry() throws Exception {
        AppPreferences.putInt("sp_app_auth_type", 2);
        AppPreferences.putString("sp_app_auth_holaa_token", "forgotten");
        // With the expiry at Long.MAX_VALUE the token never looks expired, so only the server's
        // rejection can get it replaced.
        AppPreferences.putLong("sp_app_holaa_token_expires_in", Long.MAX_VALUE);
        User.getInstance().setToken("forgotten");

        assertEquals("accepted", register());
        assertNotEquals("forgotten", AppPreferences.getString("sp_app_auth_holaa_token"));
    }

    /** PUT /users/{no} (an authorized call) through the app; "accepted" or the error. */
    public static String register() throws Exception {
        // The listener runs on the main looper; the reference carries its outcome back to the
        // test.
        AtomicReference<String> result = new AtomicReference<>();
        RequestController.getInstance().registerUser(new RequestListener<Object>() {
            @Override
            public void onRequestComplete(Object response) {
                result.set("accepted");
            }

            @Override
            public void onResponseError(Object error) {
                // String.valueOf also turns a null error into "null", so the wait still ends.
                result.set(String.valueOf(error));
            }
        });
        MainLooper.runUntil("a reply", () -> result.get() != null);
        return result.get();
    }
}
