package com.norlenia.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.services.token.AuthTokenTest;
import com.norlenia.storage.AppPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.registration.GenderSelectScreen;
import com.norlenia.ui.search.SearchScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first start after an update shows the banner of what the old version lacked;
 * the gender banner opens GenderSelectScreen, whose choice is posted to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerNotificationTest {

    private final NotificationManager notifications =
            (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The app starts after an update from the given last-run version; its banner, if any. */
    private Notification startAfterUpdateFrom(int lastVersion) {
        // The first start of this install stored the manifest's version, 6.1.5.
        assertEquals(615, AppPreferences.getInt("sp_last_run_app_version", -1));
        AppPreferences.putInt("sp_last_run_app_version", lastVersion);
        App.getInstance().onCreate();
        assertEquals(615, AppPreferences.getInt("sp_last_run_app_version", -1));
        return shadowOf(notifications).getNotification(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID);
    }

    @Test
    public void anUpdateFrom570ShowsTheGenderBannerWhoseScreenPostsTheChoice() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        Notification banner = startAfterUpdateFrom(570);
        assertEquals(App.getInstance().getString(R.string.app_update_banner_title_580),
                shadowOf(banner).getContentTitle().toString());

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
        assertEquals("accepted", AuthTokenTest.register());

        // The tap: the screen the banner's intent stack ends with.
        Intent[] stack = shadowOf(banner.contentIntent).getSavedIntents();
        final GenderSelectScreen screen = Robolectric.buildActivity(GenderSelectScreen.class,
                stack[stack.length - 1]).setup().get();
        assertEquals("Hi Asha!", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        screen.findViewById(R.id.gender_male).performClick();
        screen.findViewById(R.id.gender_done_button).performClick();

        Intent home = MainLooper.await("the home screen", () -> shadowOf(screen).getNextStartedActivity());
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("upload_reqd", false));
        assertTrue(screen.isFinishing());
        assertEquals((byte) 1, user.getUserGender());
        // The server took it: nothing is left for NetworkChangeReceiver to retry.
        assertFalse(AppPreferences.getBoolean("sp_app_gender_updated"));

        // Later starts of the same version show nothing.
        notifications.cancelAll();
        App.getInstance().onCreate();
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID));
    }

    @Test
    public void anUpdateFrom550ShowsTheNameSearchBanner() {
        Notification banner = startAfterUpdateFrom(550);
        assertEquals(App.getInstance().getString(R.string.app_update_banner_title_540),
                shadowOf(banner).getContentTitle().toString());
        assertEquals(SearchScreen.class.getName(),
                shadowOf(banner.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
