/*
 * Each test starts from CallerIdTest's registered process on a new server, grants the call-log
 * permissions and stores 15550166 in the block list. It then rings through CallerIdTest's
 * PHONE_STATE helpers. The Telecom shadow makes endCall throw unless ANSWER_PHONE_CALLS is
 * granted, so ending a call here depends on the permissions granted in setUp.
 * assertBlockedCallNotified reads the title of the first notification posted, so each test expects
 * the blocked-call notification to come first.
 */
package com.norlenia.controller.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.utils.Constants;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * A ringing call from a number on the block list (as PHONE_STATE reaches CallReceiver), or
 * from any unknown number while unknown calls are blocked, is ended without the overlay, the
 * blocked-call notification is shown, and the call-log row the platform then writes is kept as a
 * blocked call. From the overlay, the block button and BlockCallDialog's OK block and end the call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallBlockingTest.Telecom.class)
public class CallBlockingTest {

    /** As Android 9 and later: ending a call takes ANSWER_PHONE_CALLS. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {

        @Implementation
        @Override
        public boolean endCall() {
            // The check goes through the app context's checkSelfPermission, so permissions granted
            // on the App shadow decide the outcome. When permission is granted, Robolectric's own
            // endCall runs.
            if (App.getInstance().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Neither user nor current process has ANSWER_PHONE_CALLS");
            }
            return super.endCall();
        }
    }

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CallerIdTest.registeredOnNewServer();
        // the call permissions the home screen and registration asked for, granted
        shadowOf(App.getInstance()).grantPermissions(Constants.PERMISSIONS_LOGS);
        // The stored number has no plus, while the display form has one; the call below rings from
        // the display form +15550166.
        BlockedContactModel blocked = new BlockedContactModel();
        blocked.setBlocked_phone_number("15550166");
        blocked.setDisplay_phone_number("+15550166");
        new BlockContactDaoImpl().insert(blocked);
    }

    @After
    public void tearDown() {
        // Sending IDLE ends any call a test left ringing before the server stops.
        CallerIdTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.stop();
    }

    @Test
    public void ringingBlockedNumberIsEndedNotifiedAndItsCallLogIdKept() throws Exception {
        CallerIdTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550166");

        // No started CallReceiverService means the blocked call never reached the overlay.
        assertNull("overlay shown for a blocked call", CallerIdTest.overlayStarted());
        assertBlockedCallNotified("+15550166");

        // the platform logs the ended call and tells the call log's observers
        long logged = CallLogQueryHandlerTest.addCall("+15550166", System.currentTimeMillis(), null,
                CallLog.Calls.REJECTED_TYPE, null, null);
        // notifyChange wakes the app's call log observers, and idling the looper lets them record
        // the id before the check.
        App.getInstance().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new BlockCallIdsDaoImpl().isBlocked(logged));
    }

    @Test
    public void withUnknownCallsBlockedAnUnknownNumberIsEnded() throws Exception {
        // +15550177 is not on the block list, so only this preference makes the call blocked.
        AppPreferences.putBoolean("sp_settings_block_unknown_calls", true);

        CallerIdTest.phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550177");

        assertNull("overlay shown for a blocked call", CallerIdTest.overlayStarted());
        assertBlockedCallNotified("+15550177");
    }

    /**
     * The block button is on the full-screen overlay, which the app offers only below Android 5
     * (Utilities.isFullCallScreen), so the device plays such a version.
     */
    @Test
    public void theOverlaysBlockButtonBlocksOnTheServerAndEndsTheCall() throws Exception {
        // The block made from the overlay is read back through watcher's blockCount at the end;
        // Cara Diaz is the caller's name on the server.
        OtherUser watcher = OtherUser.register(server, "15550181", "Ed", "Fox", null);
        OtherUser.register(server, "15550177", "Cara", "Diaz", null);
        // Asks for the full-screen overlay, which also needs the KITKAT (19) SDK level set next.
        AppPreferences.putBoolean("more_show_call_screen_full", true);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            CallReceiverService service = CallerIdTest.ring("+15550177");
            // The service's window manager shadow lists the overlay and the dialog it adds.
            ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
            View overlay = service.view;
            TextView name = overlay.findViewById(R.id.call_detail_2);
            // Waiting for the name first matters because the dialog text below includes it.
            MainLooper.runUntil("the caller's name", () -> "Cara Diaz".equals(name.getText().toString()));
            overlay.findViewById(R.id.calling_block_contact).performClick();

            // The dialog is the last view added to the window manager.
            View dialog = windows.getViews().get(windows.getViews().size() - 1);
            assertEquals("Block +15550177 (Cara Diaz)?",
                    ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
            dialog.findViewById(R.id.positive_button).performClick();

            // OK removes both the dialog and the overlay from the window manager.
            assertFalse(windows.getViews().contains(dialog));
            assertFalse(windows.getViews().contains(overlay));
            assertBlockedCallNotified("+15550177");
            MainLooper.runUntil("the block on the server",
                    () -> watcher.blockCount("15550177") == 1);
        } finally {
            // SDK_INT is restored even when an assertion fails, so code run after this test sees
            // the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The blocked-call notification, shown once the call has been ended. */
    private static void assertBlockedCallNotified(String number) throws Exception {
        NotificationManager notifications =
                (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until any notification is posted, then checks the first one's title. Another
        // notification posted earlier would therefore fail the check.
        MainLooper.runUntil("the blocked-call notification",
                () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(number, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
