/*
 * Checks the stat events that reach the stub server. onUserRegistered must produce exactly one
 * stat, of type "install", carrying the user's number. A start with app_state 3 must log an
 * "activeUser" stat. Both tests poll the server's stat log on the main looper until something
 * arrives.
 */
package com.norlenia.services.statlogger;

import static org.junit.Assert.assertEquals;


import com.google.gson.JsonObject;
import com.norlenia.App;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Once the profile is registered (RegistrationProfileScreen calls App.onUserRegistered), the
 * install stat goes through RequestController.sendStat and StatLoggerService to the server,
 * under the user's token.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallStatTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        User user = ServerSetup.registeredUser("15550100", "US");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredUserLogsTheInstallStat() throws Exception {
        App.getInstance().onUserRegistered();

        // Waits for the first stat; the next assertion then requires that no second one arrived
        // with it.
        MainLooper.runUntil("a stat on the server", () -> !server.statLogs().isEmpty());
        List<JsonObject> logs = server.statLogs();
        assertEquals(1, logs.size());
        assertEquals("install", logs.get(0).get("type").getAsString());
        assertEquals("15550100", logs.get(0).get("number").getAsString());
    }

    @Test
    public void eachStartOfARegisteredUserLogsAnActiveUser() throws Exception {
        HellowPreferences.putInt("app_state", 3);
        // Calling onCreate again stands in for a new start of the app, with app_state already 3.
        App.getInstance().onCreate();

        MainLooper.runUntil("a stat on the server", () -> !server.statLogs().isEmpty());
        // Only the first logged stat is checked.
        assertEquals("activeUser", server.statLogs().get(0).get("type").getAsString());
    }
}
