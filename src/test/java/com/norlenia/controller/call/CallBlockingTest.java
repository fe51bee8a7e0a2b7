package com.norlenia.controller.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.norlenia.App;
import com.norlenia.ServerSetup;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.common.DataChangeObserver;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * J13: a ringing call from a number on the block list (as PHONE_STATE reaches CallReceiver) is
 * ended without the overlay, the blocked-call notification is shown, and the call-log row the
 * platform then writes is kept as a blocked call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // a new process: Robolectric keeps static singletons from earlier tests, whose observers
        // sit on an earlier test's content resolver
        newProcess(CallPresenter.class, "sCallPresenter");
        newProcess(DataChangeObserver.class, "mInstance");
        server = ServerSetup.pointAppAtNewServer();
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        HellowPreferences.putInt("app_state", 3);
        User user = User.getInstance();
        user.setPhoneNumber("+15550100");
        user.setCountryCode("US");
        user.setRegistered(true);
        BlockedContactModel blocked = new BlockedContactModel();
        blocked.setBlocked_phone_number("15550166");
        blocked.setDisplay_phone_number("+15550166");
        new BlockContactDaoImpl().insert(blocked);
    }

    @After
    public void tearDown() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.stop();
    }

    @Test
    public void ringingBlockedNumberIsEndedNotifiedAndItsCallLogIdKept() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550166");

        for (Intent started : shadowOf(App.getInstance()).getAllStartedServices()) {
            assertTrue("overlay shown for a blocked call", started.getComponent() == null
                    || !started.getComponent().getClassName().equals(CallReceiverService.class.getName()));
        }
        NotificationManager notifications =
                (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        MainLooper.runUntil("the blocked-call notification",
                () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals("+15550166", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // the platform logs the ended call and tells the call log's observers
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, "+15550166");
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        row.put(CallLog.Calls.TYPE, CallLog.Calls.REJECTED_TYPE);
        Uri logged = App.getInstance().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        App.getInstance().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new BlockCallIdsDaoImpl().isBlocked(Long.parseLong(logged.getLastPathSegment())));
    }

    private static void newProcess(Class<?> singleton, String field) throws Exception {
        Field instance = singleton.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void phoneState(String state, String number) {
        App.getInstance().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
