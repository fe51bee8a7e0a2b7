package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.controller.RequestController;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.AppPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.MainLooper;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GenderSelectScreenTest {

    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
    @Test
    public void aChosenGenderIsSavedSentAndHomeOpens() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // A registered user without a gender.
        User user = User.getInstance();
        user.setCountryCode("US");
        user.setPhoneNumber("+12015550123");
        user.setFirstName("Asha");
        user.setLastName("Rao");
        user.setEmailId("asha@example.com");
        user.setVerified(true);
        user.setGender(User.GENDER_NOT_SET);
        user.setToken(null);
        final AtomicReference<Object> registered = new AtomicReference<>();
        RequestController.getInstance().registerUser(new RequestListener<Object>() {
            @Override
            public void onRequestComplete(Object result) {
                registered.set(result);
            }

            @Override
            public void onResponseError(Object error) {
                registered.set(new AssertionError("registration failed: " + error));
            }
        });
        assertFalse(MainLooper.await("the server's answer", registered::get) instanceof AssertionError);

        // Opened the way the upgrade notification and the home screen open it.
        Intent start = IntentFactory.getGenderUpdateScreenIntent(App.getInstance());
        final GenderSelectScreen screen = Robolectric.buildActivity(GenderSelectScreen.class, start).setup().get();
        assertEquals("Hi Asha!", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());

        screen.findViewById(R.id.gender_male).performClick();
        assertTrue(screen.findViewById(R.id.gender_male).isSelected());
        screen.findViewById(R.id.gender_done_button).performClick();

        Intent home = MainLooper.await("the home screen", () -> shadowOf(screen).getNextStartedActivity());
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("upload_reqd", false));
        assertTrue(screen.isFinishing());
        assertEquals((byte) 1, user.getUserGender());
        // The server took it: nothing is left for NetworkChangeReceiver to retry.
        assertFalse(AppPreferences.getBoolean("sp_app_gender_updated"));
    }
}
