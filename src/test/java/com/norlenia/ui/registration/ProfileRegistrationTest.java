package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.OtherUser;
import com.norlenia.utils.Constants;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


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
    public void doneRegistersAndOpensTheHomeScreen() throws Exception {
        RegistrationProfileScreen screen = fillAndSubmit("ann@example.com");

        // the screen finishes after it saved the state and opened the home screen
        MainLooper.runUntil("the registration", () -> screen.isFinishing());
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
        OtherUser.register(server, "15550199", "Bea", "", "ann@example.com");

        RegistrationProfileScreen screen = fillAndSubmit("ann@example.com");

        MainLooper.runUntil("the email dialog", () -> screen.getFragmentManager().findFragmentByTag("new_email_dialog") != null);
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

}
