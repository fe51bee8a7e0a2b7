/*
 * Tests the missed-call popup by driving it the way the device would. missedCall writes rows into
 * a test call-log provider registered under the real call-log authority. popupAfterTheCall
 * broadcasts an idle phone state, fires the launch-popup alarm that this schedules, and returns
 * the activity intent that results. Each test builds the popup from that intent, then checks its
 * text, buttons or avatar, and pumps the main looper until lookups against the stub server finish.
 * setUp must run first: it clears the static call presenter, starts a new server, registers Bob
 * and sets app_state. tearDown stops that server.
 */
package com.norlenia.ui.misscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.controller.BlockOrUnblockContactDataController.PhoneNumberState;
import com.norlenia.controller.call.CallPresenter;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The missed-call popup started the way Android starts it after a call: PHONE_STATE IDLE
 * reaches CallReceiver, CallPresenter arms the alarm, whose broadcast
 * (com.norlenia.action.launchpopup) reaches LaunchPopupReceiver; for unread missed calls from a
 * number another user registered on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallPopupActivityTest {

    /**
     * Stored with a plus sign in the call log, while Bob registers and blockCount looks up the
     * same digits without it.
     */
    private static final String CALLER = "+989120000002";

    /**
     * A new server starts in setUp and is stopped in tearDown, so no test sees another test's
     * users, photos or blocks.
     */
    private StubServer server;
    /**
     * The registered user behind CALLER; tests upload his photo and read his block count through
     * him.
     */
    private OtherUser bob;

    @Before
    public void setUp() throws Exception {
        // a new process: Robolectric keeps the call presenter (and its last block state) from
        // earlier tests
        ReflectionHelpers.setStaticField(CallPresenter.class, "sCallPresenter", null);
        server = ServerSetup.pointAppAtNewServer();
        bob = OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        User user = ServerSetup.registeredUser("+989120000001", "IR");
        HellowPreferences.putInt("app_state", 3);
        // Both missedCall's inserts and unreadCalls' query resolve to this provider, so they see
        // the same rows.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void missedCall(long date) {
        CallLogQueryHandlerTest.addCall(CALLER, date, 0, CallLog.Calls.MISSED_TYPE, null, 1);
    }

    @Test
    public void showsTheMissedCallWithTheCallersNameAndOpensTheHomeScreenForTheOthers() throws Exception {
        // Two calls one minute apart: the title is expected to show the time of the later call,
        // now, not the earlier one.
        long now = System.currentTimeMillis();
        missedCall(now - 60000);
        missedCall(now);
        Intent popupIntent = popupAfterTheCall();

        final MissedCallPopupActivity popup = Robolectric.buildActivity(MissedCallPopupActivity.class, popupIntent)
                .setup().get();
        assertEquals(popup.getString(R.string.missed_call_popup_title,
                DateUtils.formatDateTime(popup, now, DateUtils.FORMAT_SHOW_TIME)),
                ((TextView) popup.findViewById(R.id.misscallText)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(popup.getString(R.string.missed_call_popup_more_call),
                ((TextView) popup.findViewById(R.id.moreCallsButton)).getText().toString());

        final TextView secondLine = (TextView) popup.findViewById(R.id.phone_number);
        // The name arrives asynchronously, so the test pumps the looper until it appears. It lands
        // in the phone_number view, and the contact_name view holds the raw number.
        MainLooper.runUntil("the caller's name", () -> "Bob Stone".equals(secondLine.getText().toString()));
        assertEquals(CALLER, ((TextView) popup.findViewById(R.id.contact_name)).getText().toString());

        // More calls starts the home screen with upload_reqd set and finishes the popup. Idling
        // runs queued work before the unread count is checked, and that count is expected to be
        // zero.
        popup.findViewById(R.id.moreCallsButton).performClick();
        Intent home = shadowOf(popup).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("upload_reqd", false));
        assertTrue(popup.isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals(0, unreadCalls());
    }

    @Test
    public void eachButtonDoesItsJobAndTheCallIsMarkedSeen() throws Exception {
        missedCall(System.currentTimeMillis());
        Intent popupIntent = popupAfterTheCall();

        // Each press builds a new popup from the same intent, because the previous one has
        // finished. get(0) fails if the button started nothing.
        Intent call = press(popupIntent, R.id.callButton).get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + CALLER, call.getDataString());
        // Only the call button is checked for clearing the unread count; the presses after it
        // reuse the same call.
        assertEquals(0, unreadCalls());

        Intent sms = press(popupIntent, R.id.smsButton).get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + CALLER, sms.getDataString());

        Intent add = press(popupIntent, R.id.addButton).get(0);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(CALLER, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Bob Stone", add.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // the contact card, over the app's screens
        Intent card = null;
        // The detail row may start several activities, so the loop keeps the last one aimed at the
        // contact card. If none matches, card stays null and the next line fails.
        for (Intent started : press(popupIntent, R.id.callDetailLayout)) {
            if (ContactCardScreen.class.getName().equals(started.getComponent().getClassName())) {
                card = started;
            }
        }
        assertEquals(CALLER, card.getStringExtra("number"));
        assertEquals("Bob Stone", card.getStringExtra("name"));

        // The first press blocks and the second unblocks. Each waits on the server count for Bob's
        // number (1, then 0), and the block also waits for the local controller to report BLOCKED.
        press(popupIntent, R.id.blockOrUnblockButton);
        MainLooper.runUntil("the block on the server", () -> blockCount() == 1
                && new BlockOrUnblockContactDataController().isNumberBlocked(CALLER, true) == PhoneNumberState.BLOCKED);
        press(popupIntent, R.id.blockOrUnblockButton);
        MainLooper.runUntil("the unblock on the server", () -> blockCount() == 0);
    }

    @Test
    public void aSecondMissedCallShowsTheNewCallersPhotoInTheOpenPopup() throws Exception {
        // The photos are 64 and 32 pixels wide, so bitmap width tells Bob's photo from Carol's.
        bob.uploadAvatar(64, 64);
        OtherUser.register(server, "989120000003", "Carol", "King", null).uploadAvatar(32, 32);
        missedCall(System.currentTimeMillis() - 60000);
        // The controller is kept so that a later intent reaches this same open activity rather
        // than a new popup.
        ActivityController<MissedCallPopupActivity> controller = Robolectric.buildActivity(
                MissedCallPopupActivity.class, popupAfterTheCall()).setup();
        final ImageView avatar = controller.get().findViewById(R.id.contact_avatar);
        // the placeholder is a shape; the photo, a bitmap
        MainLooper.runUntil("Bob's photo", () -> avatar.getDrawable() instanceof BitmapDrawable);

        // Carol's missed call reaches the popup still open
        CallLogQueryHandlerTest.addCall("+989120000003", System.currentTimeMillis(), 0, CallLog.Calls.MISSED_TYPE,
                null, 1);
        // The wait passes only once the avatar holds a bitmap exactly 32 pixels wide, which is
        // Carol's photo replacing Bob's 64-pixel one.
        controller.newIntent(popupAfterTheCall());
        MainLooper.runUntil("Carol's photo", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 32);
    }

    /** The call ends (IDLE), the alarm it armed goes off and LaunchPopupReceiver opens the popup. */
    private static Intent popupAfterTheCall() throws Exception {
        // Idling after the broadcast lets the receiver run and schedule its alarm.
        App.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Instead of waiting for the alarm's time, every scheduled alarm whose saved intent
        // carries the launch-popup action is fired at once. Alarms with other actions are left
        // alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.norlenia.action.launchpopup".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
            }
        }
        ShadowLooper.idleMainLooper();
        // The popup is started on the application, not on an activity, so the next intent started
        // there is the one the tests build from.
        Intent popupIntent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(MissedCallPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        return popupIntent;
    }

    /** Opens the popup, waits for the caller's name, presses the button: what it started. */
    private static List<Intent> press(Intent popupIntent, int button) throws Exception {
        // Builds a separate popup for this press, so each button is tried on a fresh activity.
        MissedCallPopupActivity popup = Robolectric.buildActivity(MissedCallPopupActivity.class, popupIntent)
                .setup().get();
        TextView name = popup.findViewById(R.id.phone_number);
        MainLooper.runUntil("the caller's name", () -> "Bob Stone".equals(name.getText().toString()));
        popup.findViewById(button).performClick();
        assertTrue(popup.isFinishing());
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity hands back each started intent once, in order, and null when none
        // is left. The list is empty if the click started nothing.
        for (Intent next; (next = shadowOf(popup).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    private int blockCount() throws Exception {
        // Uses the number without its plus sign, the same form in which Bob was registered.
        return bob.blockCount("989120000002");
    }

    private static int unreadCalls() {
        // The cursor is closed before returning, so calling this repeatedly in one test leaves no
        // cursor open.
        Cursor unread = CallLogQueryHandler.newInstanceSync().fetchCalls(6);
        int count = unread.getCount();
        unread.close();
        return count;
    }
}
