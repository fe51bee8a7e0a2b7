/*
 * Sets up a registered user on a new server with a call log provider. It then drives calls through
 * PHONE_STATE and NEW_OUTGOING_CALL broadcasts and builds CallReceiverService from the intent the
 * app started, as Android would. Overlay contents arrive asynchronously, so each check waits with
 * MainLooper.runUntil before asserting. The static helpers registeredOnNewServer, ring,
 * overlayStarted and phoneState are also used by CallBlockingTest. tearDown sends IDLE before
 * stopping the server, so no call stays open into the next test.
 */
package com.norlenia.controller.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * A ringing call from a number not in the phonebook reaches CallReceiver as the PHONE_STATE
 * broadcast; CallPresenter starts CallReceiverService, whose overlay shows what the replacement
 * server knows of the caller (name, circle, avatar, spam count), the last call from the call log
 * and the carrier branding strip, until the call is answered or ends; for a number dialled
 * (NEW_OUTGOING_CALL), once it is off hook, for ten seconds. Phonebook contacts get none.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The caller 15550177 gets a 40 by 30 avatar; the avatar check below waits for a bitmap 40
        // pixels wide.
        server = registeredOnNewServer();
        // the caller is a registered user of the server, with an avatar
        OtherUser.register(server, "15550177", "Cara", "Diaz", null).uploadAvatar(40, 30);
    }

    /** A new process of a registered user (app_state 3) with a call log, on a new replacement server. */
    static StubServer registeredOnNewServer() throws Exception {
        // a new process: Robolectric keeps static singletons from earlier tests, whose observers
        // sit on an earlier test's content resolver
        ReflectionHelpers.setStaticField(CallPresenter.class, "sCallPresenter", null);
        ReflectionHelpers.setStaticField(DataChangeObserver.class, "mInstance", null);
        StubServer server = ServerSetup.pointAppAtNewServer();
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        // app_state 3 is the saved state the launcher maps to the home screen.
        HellowPreferences.putInt("app_state", 3);
        ServerSetup.registeredUser("+15550100", "US");
        // Returns the started server; callers stop it in their tearDown.
        return server;
    }

    @After
    public void tearDown() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.stop();
    }

    @Test
    public void ringingUnknownNumberShowsTheOverlayWithNameAndBranding() throws Exception {
        // Two hours back is 7,200,000 ms, and the expected text below is built from this same
        // value.
        long lastCall = System.currentTimeMillis() - 2 * DateUtils.HOUR_IN_MILLIS;
        CallLogQueryHandlerTest.addCall("+15550177", lastCall, null, CallLog.Calls.INCOMING_TYPE, null, null);

        CallReceiverService service = ring("+15550177");

        View overlay = service.view;
        // The overlay must be among the views the service added to its window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(overlay));
        TextView name = overlay.findViewById(R.id.call_detail_2);
        MainLooper.runUntil("the caller's name", () -> "Cara Diaz".equals(name.getText().toString()));
        // the circle the caller registered in
        assertEquals("IR", ((TextView) overlay.findViewById(R.id.call_location)).getText().toString());
        ImageView avatar = overlay.findViewById(R.id.call_contact_image);
        // A bitmap 40 pixels wide is the avatar uploaded in setUp.
        MainLooper.runUntil("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);
        TextView lastCallText = overlay.findViewById(R.id.tv_last_call);
        MainLooper.runUntil("the last call time", () -> lastCallText.getText().length() > 0);
        // The expected text uses the same DateUtils call, with minute resolution, abbreviated form
        // and the current time, so it matches the relative time the overlay shows.
        assertEquals(service.getString(R.string.last_call_timestamp, DateUtils.getRelativeTimeSpanString(lastCall,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)),
                lastCallText.getText().toString());
        View partner = overlay.findViewById(R.id.partner_linear_layout);
        // The branding strip is waited for until it is visible, and its logo must then have a
        // drawable.
        MainLooper.runUntil("the branding", () -> partner.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) overlay.findViewById(R.id.partner_logo)).getDrawable());

        // answered: the overlay goes
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Going off hook ends the overlay, so the next stopped service must be
        // CallReceiverService.
        assertOverlayStopped();
    }

    @Test
    public void aNumberManyUsersBlockShowsAsSpamUntilTheCallEnds() throws Exception {
        // Two users block 15550199, so the spam text is formatted with the count 2.
        OtherUser.register(server, "15550181", "Ed", "Fox", null).block("15550199");
        OtherUser.register(server, "15550182", "Gil", "Hart", null).block("15550199");

        CallReceiverService service = ring("+15550199");

        View spam = service.view.findViewById(R.id.spam_detail_layout);
        MainLooper.runUntil("the spam warning", () -> spam.getVisibility() == View.VISIBLE);
        assertEquals(service.getString(R.string.call_screen_spam_text, 2),
                ((TextView) service.view.findViewById(R.id.tv_spam)).getText().toString());

        // The call ends without being answered, and the overlay is stopped the same way.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertOverlayStopped();
    }

    @Test
    public void anOutgoingCallShowsTheOverlayOnceDialledForTenSeconds() throws Exception {
        // The outgoing broadcast carries the number. The OFFHOOK state that follows has none, so
        // the app must take the number from this broadcast.
        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "+15550177"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Intent started = overlayStarted();
        assertNotNull("no overlay service started", started);
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        CallReceiverService service = Robolectric.buildService(CallReceiverService.class, started)
                .create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
        View overlay = service.view;
        TextView name = overlay.findViewById(R.id.call_detail_2);
        MainLooper.runUntil("the callee's name", () -> "Cara Diaz".equals(name.getText().toString()));
        assertTrue(windows.getViews().contains(overlay));

        // Idling the looper 10 seconds ahead runs the tasks due within that time, and the overlay
        // must be gone afterwards.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(windows.getViews().contains(overlay));
    }

    @Test
    public void aCallFromAPhonebookContactShowsNoOverlay() throws Exception {
        // FakeContacts puts the number in the phonebook, which is what keeps the overlay from
        // starting.
        FakeContacts.install("Cara Diaz", "+15550177");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550177");

        assertNull(overlayStarted());
    }

    /** Rings from the number and builds the overlay service the way Android would start it. */
    static CallReceiverService ring(String number) {
        // Fails here when the ringing number started no overlay. Otherwise it runs the service's
        // onCreate and onStartCommand with the started intent.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        Intent started = overlayStarted();
        assertNotNull("no overlay service started", started);
        return Robolectric.buildService(CallReceiverService.class, started).create().startCommand(0, 1).get();
    }

    /** The last start of the overlay service, or null. */
    static Intent overlayStarted() {
        // Keeps the last match, so after several starts the newest intent is returned; intents
        // without a component are skipped.
        Intent started = null;
        for (Intent intent : shadowOf(App.getInstance()).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CallReceiverService.class.getName())) {
                started = intent;
            }
        }
        return started;
    }

    /**
     * Idles first so a pending stop has run, then expects the next stopped service to be the
     * overlay. Any other service stopped first would fail the check.
     */
    private static void assertOverlayStopped() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(App.getInstance()).getNextStoppedService();
        assertNotNull("the overlay was not stopped", stopped);
        assertEquals(CallReceiverService.class.getName(), stopped.getComponent().getClassName());
    }

    /** The PHONE_STATE broadcast Android sends, delivered. */
    static void phoneState(String state, String number) {
        // A null number is put for IDLE and OFFHOOK. The idle lets the receiver, and what it
        // posts, run before this returns.
        App.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
