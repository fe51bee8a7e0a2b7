/*
 * Points the app at a new server with a registered user and queues requests while the default
 * network is inactive. It then turns roaming on, makes the network active and sends the
 * connectivity broadcast. The test waits for the queued install stat and the gender to reach the
 * server, then uses the roaming notification's action and, after roaming goes off, the back-home
 * one. connectivityChanged and tapAction idle the main looper, so each broadcast and action has
 * run before the next assertion. The open block tab's switch is checked after each action to
 * follow the preference.
 */
package com.norlenia.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.request.PendingRequestController;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.BlockViewFragmentTest;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * CONNECTIVITY_CHANGE reaches NetworkChangeReceiver. While roaming, the roaming notification
 * offers to block unknown calls, and back home its counterpart offers to allow them again; each
 * action (through NotificationActionReceiver) sets the preference and the open block tab follows.
 * Coming back online sends what waited offline: the queued install stat and the gender.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private StubServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // a new process: no requests queued by earlier tests
        ReflectionHelpers.setStaticField(PendingRequestController.class, "mInstance", null);
        // Each test gets its own server, stopped in tearDown.
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, "15550100", "Ann", "Lee", null);
        ServerSetup.registeredUser("+15550100", "US");
        // app_state 3 is the saved state the launcher maps to the home screen, as
        // FirstRunWizardControllerTest checks.
        HellowPreferences.putInt("app_state", 3);
        notifications = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void roamingOffersToBlockUnknownCallsAndBackOnlineWhatWaitedIsSent() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The network is made inactive before onUserRegistered, so its requests wait in the queue,
        // which the next assertion checks is not empty.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        App.getInstance().onUserRegistered();
        // the gender chosen offline (as GenderSelectScreen keeps it)
        User.getInstance().setGender(User.GENDER_FEMALE);
        // The flag stays true until the gender has been sent; the wait below ends when the app
        // clears it.
        AppPreferences.putBoolean("sp_app_gender_updated", true);
        assertFalse(PendingRequestController.getInstance().isEmpty());
        // The block tab is opened before any notification action, so the switch shown there must
        // follow the preference as it changes.
        AppMainActivity home = BlockViewFragmentTest.openBlockTab();
        Switch blockUnknown = (Switch) home.findViewById(R.id.block_unknown_calls_button);

        // Roaming is set before the network comes back, so the broadcast sees both at once.
        shadowOf(telephony).setIsNetworkRoaming(true);
        shadowOf(connectivity).setDefaultNetworkActive(true);
        connectivityChanged();

        MainLooper.runUntil("the queued install stat on the server", () -> server.statLogs().stream()
                .anyMatch(log -> "install".equals(log.get("type").getAsString())));
        MainLooper.runUntil("the gender on the server", () -> !AppPreferences.getBoolean("sp_app_gender_updated"));

        // The roaming notification's action runs only after both queued requests have arrived; it
        // sets the block-unknown-calls preference to true.
        tapAction(R.string.notification_roaming_desc);
        assertTrue(AppPreferences.getBoolean("sp_settings_block_unknown_calls"));
        assertTrue(blockUnknown.isChecked());

        // The network stays active and only roaming changes; the next broadcast posts the
        // back-home notification under the same id.
        shadowOf(telephony).setIsNetworkRoaming(false);
        connectivityChanged();
        tapAction(R.string.notification_back_home_desc);
        assertFalse(AppPreferences.getBoolean("sp_settings_block_unknown_calls"));
        assertFalse(blockUnknown.isChecked());
    }

    /**
     * Sends the connectivity broadcast and idles the main looper, so the receiver has run when
     * this returns.
     */
    private static void connectivityChanged() {
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Checks the circle notification's text and sends its one action, as a tap does; it goes. */
    private void tapAction(int text) throws Exception {
        // Both the roaming and the back-home notification are read under
        // APP_ROAMING_NOTIFICATION_ID; the text passed in tells which one is expected.
        Notification shown = shadowOf(notifications).getNotification(NotificationFactory.APP_ROAMING_NOTIFICATION_ID);
        assertEquals(App.getInstance().getString(text), shown.extras.getString(Notification.EXTRA_TEXT));
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Null here shows the action removed the notification, so a later read under the same id
        // sees only what the next broadcast posts.
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_ROAMING_NOTIFICATION_ID));
    }
}
