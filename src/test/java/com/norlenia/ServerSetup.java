package com.norlenia;

import com.android.volley.RequestQueue;
import com.norlenia.controller.RequestController;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.storage.AppPreferences;
import com.norlenia.stubserver.StubServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Starts the replacement server (stubs/server) on 127.0.0.1 at a free port and points the app at
 * it through the keys DomainSelector writes for its custom host (sp_app_host = 4 and the
 * sp_host_custom_* URLs); the fixed verification and ads URLs follow the custom base URL.
 */
public final class ServerSetup {

    private ServerSetup() {
    }

    public static StubServer pointAppAtNewServer() throws IOException {
        // A request of an earlier test may still wait for an answer that its looper never
        // delivered; a new pool keeps it from holding one of this test's threads.
        RequestController.getInstance().onDestroy();
        // Volley's dispatchers may likewise still wait on a token whose answer went to an earlier
        // test's main looper; stopping the app's queues frees them, and the app builds new ones.
        AppRequestQueue queues = AppRequestQueue.getInstance();
        for (String queue : new String[]{"_requestQueueHttp", "_requestQueueHttps"}) {
            if (ReflectionHelpers.getField(queues, queue) != null) {
                ReflectionHelpers.<RequestQueue>getField(queues, queue).stop();
            }
        }
        ReflectionHelpers.setStaticField(AppRequestQueue.class, "_knowCallerqueue", null);
        StubServer server = StubServer.start();
        pointAppAt(server);
        return server;
    }

    /** The app's user as registered with the given number and country, with no token yet. */
    public static User registeredUser(String phoneNumber, String countryCode) {
        User user = User.getInstance();
        user.setPhoneNumber(phoneNumber);
        user.setCountryCode(countryCode);
        user.setRegistered(true);
        user.setToken(null);
        return user;
    }

    public static void pointAppAt(StubServer server) {
        AppPreferences.putInt("sp_app_host", App.HOST_CUSTOM);
        AppPreferences.putString("sp_host_custom_base", server.baseUrl());
        AppPreferences.putString("sp_host_custom_avatar", server.baseUrl());
        AppPreferences.putString("sp_host_custom_call_log", server.baseUrl());
        AppPreferences.putString("sp_host_custom_name_search", server.baseUrl());
        AppPreferences.putString("sp_host_custom_branding", server.brandingUrl());
        App.getInstance().setHostID(App.HOST_CUSTOM);
    }
}
