/*
 * Tests the popup the app opens when a phone number lands on the clipboard: the number is looked
 * up on a stub server, and the popup shows the contact's name, location and avatar. setUp
 * registers Bob with a 48 by 48 avatar and a location, sets this device up as a registered IR
 * number and clears saved_contacts. open copies Bob's number and builds the popup from the intent
 * the app starts. The tests then check each button's intent, the timed close, and the inputs that
 * open nothing.
 */
package com.norlenia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.SQLHelper;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.contactcard.ContactCardScreen;
import com.norlenia.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The floating contact card that a copied number opens with the contact the app looked up on the
 * replacement server, with its avatar. Its buttons call, text, open the card or close it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSearchDialogTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // The avatar and location uploaded here are what the popup later shows as the picture and
        // as "Tehran, IR".
        OtherUser.register(server, "989120000002", "Bob", "Stone", null).uploadAvatar(48, 48).locate("Tehran");
        ServerSetup.registeredUser("+989120000001", "IR");
        // Details saved by an earlier test would answer before the server.
        SQLHelper.getDatabase().delete("saved_contacts", null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Setting a new primary clip is what makes the app look the text up; the label plays no part
     * in these tests.
     */
    private static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("notes", text));
    }

    /** Bob's number copied in another app: the app looks it up and opens the popup. */
    private static AutoSearchDialog open() throws Exception {
        copy("+989120000002");
        // The lookup is asynchronous, and the popup is started on the application context, so it
        // is read from the app's shadow rather than an activity's.
        Intent popup = MainLooper.await("the popup", () -> shadowOf(App.getInstance()).getNextStartedActivity());
        assertEquals(AutoSearchDialog.class.getName(), popup.getComponent().getClassName());
        return Robolectric.buildActivity(AutoSearchDialog.class, popup).setup().get();
    }

    @Test
    public void callSmsAndCloseActAndCloseThePopup() throws Exception {
        AutoSearchDialog popup = open();
        popup.findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(popup).getNextStartedActivity();
        // Call starts ACTION_CALL on a tel: URI of the copied number, and the popup closes.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+989120000002", call.getDataString());
        assertTrue(popup.isFinishing());

        // Each button closes the popup, so a new one is opened for the next button.
        popup = open();
        popup.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+989120000002", sms.getDataString());
        assertTrue(popup.isFinishing());

        popup = open();
        popup.findViewById(R.id.closeButton).performClick();
        // Close starts no other screen.
        assertNull(shadowOf(popup).getNextStartedActivity());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void showsTheContactWithItsAvatarOpensItsCardAndClosesItself() throws Exception {
        AutoSearchDialog popup = open();
        assertEquals("Bob Stone", ((TextView) popup.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Tehran, IR", ((TextView) popup.findViewById(R.id.call_location_tv)).getText().toString());
        final ImageView avatar = (ImageView) popup.findViewById(R.id.contact_avatar);
        // The avatar loads after the popup opens, so its visibility is awaited; once it shows, the
        // letter placeholder is hidden.
        MainLooper.runUntil("the avatar", () -> avatar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, popup.findViewById(R.id.default_avatar_textview).getVisibility());

        popup.findViewById(R.id.infoButton).performClick();
        Intent card = shadowOf(popup).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        // The card gets the number in international form under the number extra.
        assertEquals("+989120000002", card.getStringExtra("number"));
        assertTrue(popup.isFinishing());

        // The card's parent screens were started with it.
        shadowOf(App.getInstance()).clearNextStartedActivities();
        AutoSearchDialog second = open();
        assertFalse(second.isFinishing());
        // Left alone, the popup closes itself within ten seconds on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(second.isFinishing());
    }

    @Test
    public void anUnknownNumberAWordTheAppsOwnCopyOrTheSettingOffOpenNothing() throws Exception {
        // The server knows no one at this number, so this copy opens no popup.
        copy("+989120000099");
        // A word is not a phone number and opens nothing.
        copy("hello");
        // A copy made by the app itself through Utilities.copyToClipBoard is passed over.
        Utilities.copyToClipBoard(App.getInstance(), "+989120000002");
        // With more_auto_search off, even Bob's number opens nothing; the setting is switched back
        // on before open copies the number again.
        AppPreferences.putBoolean("more_auto_search", false);
        copy("+989120000002");
        AppPreferences.putBoolean("more_auto_search", true);
        // The unknown number's answer comes before Bob's, and opens nothing.
        assertEquals("Bob Stone", ((TextView) open().findViewById(R.id.contact_name)).getText().toString());
        // Nothing else is queued after Bob's popup, so none of the earlier copies started a
        // screen.
        assertNull(shadowOf(App.getInstance()).getNextStartedActivity());

        // Started with no contact, it closes at once.
        assertTrue(Robolectric.buildActivity(AutoSearchDialog.class).setup().get().isFinishing());
    }
}
