package com.norlenia.ui.misscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The missed-call popup started the way its broadcast (com.norlenia.action.launchpopup, sent after
 * a call) starts it, for two unread missed calls from a number another user registered on the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallPopupActivityTest {

    private static final String CALLER = "+989120000002";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        User user = ServerSetup.registeredUser("+989120000001", "IR");
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void missedCall(long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, CALLER);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        App.getInstance().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void showsTheMissedCallWithTheCallersNameAndOpensTheHomeScreenForTheOthers() throws Exception {
        long now = System.currentTimeMillis();
        missedCall(now - 60000);
        missedCall(now);
        App.getInstance().sendBroadcast(new Intent("com.norlenia.action.launchpopup"));
        ShadowLooper.idleMainLooper();
        Intent popupIntent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(MissedCallPopupActivity.class.getName(), popupIntent.getComponent().getClassName());

        final MissedCallPopupActivity popup = Robolectric.buildActivity(MissedCallPopupActivity.class, popupIntent)
                .setup().get();
        assertEquals(popup.getString(R.string.missed_call_popup_title,
                DateUtils.formatDateTime(popup, now, DateUtils.FORMAT_SHOW_TIME)),
                ((TextView) popup.findViewById(R.id.misscallText)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottomLayout).getVisibility());
        assertEquals(popup.getString(R.string.missed_call_popup_more_call),
                ((TextView) popup.findViewById(R.id.moreCallsButton)).getText().toString());

        final TextView secondLine = (TextView) popup.findViewById(R.id.phone_number);
        MainLooper.runUntil("the caller's name", () -> "Bob Stone".equals(secondLine.getText().toString()));
        assertEquals(CALLER, ((TextView) popup.findViewById(R.id.contact_name)).getText().toString());

        popup.findViewById(R.id.moreCallsButton).performClick();
        Intent home = shadowOf(popup).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("upload_reqd", false));
        assertTrue(popup.isFinishing());
        ShadowLooper.idleMainLooper();
        Cursor unread = CallLogQueryHandler.newInstanceSync().fetchCalls(6);
        assertEquals(0, unread.getCount());
        unread.close();
    }
}
