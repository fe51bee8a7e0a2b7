package com.norlenia.services.statlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.norlenia.App;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J35: once the profile is registered (RegistrationProfileScreen calls App.onUserRegistered), the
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

        long deadline = System.currentTimeMillis() + 30000;
        List<JsonObject> logs;
        while ((logs = server.statLogs()).isEmpty()) {
            assertTrue("no stat reached the server", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, logs.size());
        assertEquals("install", logs.get(0).get("type").getAsString());
        assertEquals("15550100", logs.get(0).get("number").getAsString());
    }
}
