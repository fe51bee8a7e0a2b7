package com.norlenia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.ContactModel;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The floating contact card started with a looked-up contact in its "contact" extra; the caller's
 * avatar comes from the replacement server. Its buttons call, text, open the card or close it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSearchDialogTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, "989120000002", "Bob", "Stone", null).uploadAvatar(48, 48);
        ServerSetup.registeredUser("+989120000001", "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AutoSearchDialog open() {
        ContactModel contact = new ContactModel();
        contact.setPhoneNumber("+989120000002");
        contact.setFirstName("Bob");
        contact.setLastName("Stone");
        contact.setCity("Tehran");
        Intent intent = new Intent(App.getInstance(), AutoSearchDialog.class);
        intent.putExtra("contact", contact);
        return Robolectric.buildActivity(AutoSearchDialog.class, intent).setup().get();
    }

    @Test
    public void callSmsAndCloseActAndCloseThePopup() {
        AutoSearchDialog popup = open();
        popup.findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+989120000002", call.getDataString());
        assertTrue(popup.isFinishing());

        popup = open();
        popup.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+989120000002", sms.getDataString());
        assertTrue(popup.isFinishing());

        popup = open();
        popup.findViewById(R.id.closeButton).performClick();
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void showsTheContactWithItsAvatarOpensItsCardAndClosesItself() throws Exception {
        AutoSearchDialog popup = open();
        assertEquals("Bob Stone", ((TextView) popup.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Tehran", ((TextView) popup.findViewById(R.id.call_location_tv)).getText().toString());
        final ImageView avatar = (ImageView) popup.findViewById(R.id.contact_avatar);
        MainLooper.runUntil("the avatar", () -> avatar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, popup.findViewById(R.id.default_avatar_textview).getVisibility());

        popup.findViewById(R.id.infoButton).performClick();
        Intent card = shadowOf(popup).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("+989120000002", card.getStringExtra("number"));
        assertTrue(popup.isFinishing());

        AutoSearchDialog second = open();
        assertFalse(second.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(second.isFinishing());
    }
}
