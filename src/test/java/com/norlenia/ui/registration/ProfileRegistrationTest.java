package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * J5: the profile form's Done registers the user with the replacement server (PUT /users/{no})
 * through RequestController, RegistrationService and the server token.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRegistrationTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        shadowOf(App.getInstance()).grantPermissions(Constants.PERMISSIONS_LOGS);
        User user = User.getInstance();
        user.setPhoneNumber("+15550100");
        user.setCountryCode("US");
        user.setRegistered(false);
        user.setToken(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void doneRegistersAndOpensTheHomeScreen() {
        RegistrationProfileScreen screen = fillAndSubmit("ann@example.com");

        // the screen finishes after it saved the state and opened the home screen
        waitFor(screen::isFinishing);
        assertEquals(3, HellowPreferences.getInt("app_state"));
        assertTrue(User.getInstance().isRegistered());
        assertEquals("15550100", User.getInstance().getPhoneNumber());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_FROM_REGISTRATION", false));
    }

    @Test
    public void emailTakenByAnotherNumberOffersTheEmailUpdate() throws Exception {
        // another number registers first with the same email
        String token = post("POST", "/users/auth/15550199/token",
                "{\"xhhgsnk234get\":\"15550199\",\"nckdaf2985jdjf\":\"ann@example.com\"}", null)
                .replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        post("PUT", "/users/15550199", "{\"first_name\":\"Bea\"}", token);

        RegistrationProfileScreen screen = fillAndSubmit("ann@example.com");

        waitFor(() -> screen.getFragmentManager().findFragmentByTag("new_email_dialog") != null);
        assertEquals(2, HellowPreferences.getInt("app_state"));
    }

    private RegistrationProfileScreen fillAndSubmit(String email) {
        RegistrationProfileScreen screen = Robolectric.buildActivity(RegistrationProfileScreen.class,
                new Intent(App.getInstance(), RegistrationProfileScreen.class).putExtra("launch_type", 0))
                .setup().get();
        ((EditText) screen.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) screen.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        screen.findViewById(R.id.gender_female).performClick();
        screen.findViewById(R.id.profile_done_button).performClick();
        return screen;
    }

    /** Runs the main looper (Volley delivers there) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String post(String method, String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            String reply = in.useDelimiter("\\A").next();
            assertNotNull(reply);
            return reply;
        }
    }
}
