/*
 * Checks ContactCardScreen under Robolectric against a StubServer that setUp starts for each test
 * and tearDown stops. Where the card is reached through other screens, each screen's next started
 * intent is passed to a new Robolectric controller for the next screen, so the intents the app
 * really builds are used. The card fills in asynchronously from the server, the call log and the
 * shared-path lookup. Assertions therefore wait on MainLooper.runUntil with a condition instead of
 * checking right after setup.
 */
package com.norlenia.ui.contactcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.common.RoundedDrawable;
import com.norlenia.ui.search.SearchScreen;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The contact card opened the way a tel: link opens it (launcher -> home screen -> card), for a
 * number another user registered on the replacement server with a name, an email and an avatar;
 * then the full avatar from the card's avatar. Also opened from a name-search result, with calls in
 * the device's call log and a path to the number through uploaded phonebooks.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardScreenTest {

    /**
     * The other user's number without a leading plus. The tel: link and the expected texts add the
     * "+" themselves.
     */
    private static final String OTHER = "989120000005";

    /**
     * A new stub server is created in setUp for every test and stopped in tearDown, so no
     * registrations carry over between tests.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before any registration, since both OtherUser.register and
        // ServerSetup.registeredUser talk to the server the app now points at.
        server = ServerSetup.pointAppAtNewServer();
        // The uploaded avatar is 64 by 64. The full-avatar check later tells the server's picture
        // from any placeholder by that width.
        OtherUser.register(server, OTHER, "Bob", "Stone", "bob@example.org").uploadAvatar(64, 64);
        // Registers the app's own user with country code "IR". The phonebook-path test registers
        // its phonebook under this same number.
        User user = ServerSetup.registeredUser("+989120000001", "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ContactCardScreen openFromTelLink() {
        // Stored before the launcher is built, because the launcher's create step is what starts
        // the home screen, and that run must see the preference as set here.
        HellowPreferences.putInt("app_state", 3);
        // The launcher receives the tel: link as an ACTION_VIEW intent. Only create() is run,
        // because the test only needs the intent it starts next.
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+" + OTHER))).create().get();
        // The intent the launcher started becomes the home screen's intent, so the tel: data
        // travels along the same path as on a device.
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).create().get();
        Intent card = shadowOf(home).getNextStartedActivity();
        // Fails early, with a clear message, if the home screen started anything other than the
        // card.
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        // setup() runs the card through create, start, resume and visible, so its server fetch and
        // call-history query begin here.
        return Robolectric.buildActivity(ContactCardScreen.class, card).setup().get();
    }

    @Test
    public void showsTheServerDetailsAndAvatarAndOpensTheFullAvatar() throws Exception {
        final ContactCardScreen card = openFromTelLink();
        assertEquals("+" + OTHER, ((TextView) card.findViewById(R.id.contact_number)).getText().toString());

        final TextView email = (TextView) card.findViewById(R.id.contact_email);
        final ImageView avatar = (ImageView) card.findViewById(R.id.call_contact_image);
        // All three conditions are needed: the email arrives with the server details, the drawable
        // with the avatar download, and the avatar is enabled only once it can be clicked.
        MainLooper.runUntil("details and avatar", () -> email.getText().length() > 0
                && avatar.getDrawable() != null && avatar.isEnabled());
        assertEquals("bob@example.org", email.getText().toString());
        assertEquals("Bob Stone", ((TextView) card.findViewById(R.id.contact_name)).getText().toString());
        // No calls with the number yet.
        assertEquals(View.VISIBLE, card.findViewById(R.id.emptyView).getVisibility());

        // The call button must start ACTION_CALL, not a dialer view. The assertion checks only
        // that the data ends with the number, so the exact scheme and prefix are not fixed.
        card.findViewById(R.id.call_btn).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith(OTHER));

        // the avatar opens the full avatar once the server's avatar has arrived
        final Intent[] opened = new Intent[1];
        // A one-element array holds the result, because the lambda may capture only effectively
        // final locals. getNextStartedActivity consumes the intent, so it is kept as soon as it
        // appears.
        MainLooper.runUntil("the full avatar screen", () -> {
            avatar.performClick();
            opened[0] = shadowOf(card).getNextStartedActivity();
            return opened[0] != null;
        });
        Intent full = opened[0];
        assertEquals(FullAvatarScreen.class.getName(), full.getComponent().getClassName());
        // The full-avatar screen is built from the exact intent the card started, so its extras
        // come from the card.
        final FullAvatarScreen fullAvatar = Robolectric.buildActivity(FullAvatarScreen.class, full).setup().get();
        // The action-bar title carries the server's full name, which the card passed along.
        assertEquals("Bob Stone", fullAvatar.getSupportActionBar().getTitle().toString());
        final ImageView big = (ImageView) fullAvatar.findViewById(R.id.avatar_view);
        // The full avatar loads asynchronously. A BitmapDrawable 64 pixels wide means the server's
        // original picture was shown.
        MainLooper.runUntil("the full avatar", () -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void mergingAPhonebookContactWithoutAPhotoStoresTheServerAvatar() throws Exception {
        // Dan is registered with no email but with a 64 by 64 avatar, so only the picture can come
        // from the server.
        OtherUser.register(server, "989120000006", "Dan", "Roe", null).uploadAvatar(64, 64);
        // Installs Dan in the fake phonebook without a photo, so the card has a local contact to
        // merge into.
        FakeContacts.install("Dan Roe", "+989120000006");
        // opened as the phonebook list opens a contact's card
        Intent intent = IntentFactory.getContactCardIntent(App.getInstance()).putExtra("name", "Dan Roe")
                .putExtra("isPhoneBookContact", true).putExtra("number", "+989120000006");
        // Built straight from the intent, skipping the phonebook list. The extras mark the contact
        // as a phonebook one.
        final ContactCardScreen card = Robolectric.buildActivity(ContactCardScreen.class, intent).setup().get();
        final ImageView avatar = (ImageView) card.findViewById(R.id.call_contact_image);
        // A RoundedDrawable whose bitmap is 64 pixels wide can only be the server avatar, so the
        // merge step below has a picture to store.
        MainLooper.runUntil("the server's avatar", () -> avatar.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);

        // Merging runs in the background. Its only visible result is the toast, which the next
        // line waits for.
        shadowOf(card).clickMenuItem(R.id.action_merge_contact);
        String toast = MainLooper.await("the merge toast", ShadowToast::getTextOfLatestToast);
        assertEquals(card.getString(R.string.contact_merge_text), toast);
    }

    /**
     * Adds an entry to the test call-log provider with a fixed 30-second duration and null values
     * for the last two fields.
     */
    private static void addCall(String number, long date, int type) {
        CallLogQueryHandlerTest.addCall(number, date, 30, type, null, null);
    }

    @Test
    public void fromANameSearchShowsCallsAndTheSharedPathAndSharesAVCard() throws Exception {
        // the app's user holds Bob in the phonebook, Bob holds Carol: You -> Bob -> Carol
        OtherUser.register(server, "989120000001", "Ann", "Lee", null).uploadPhonebook("Bob", "Stone", "+989120000002");
        // Bob's phonebook holds Carol. This gives the two-hop path You -> Bob -> Carol that the
        // card should show.
        OtherUser.register(server, "989120000002", "Bob", "Stone", null).uploadPhonebook("Carol", "King", "+989120000003");
        // Marks the phonebook as needing an upload, so the home screen starts the upload the
        // shared path depends on.
        AppPreferences.putBoolean("upload_reqd", true);
        // Replaces the system call log with the test provider, so the addCall rows below are what
        // the card queries.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        // The two calls with Carol are stored in the local form of her number. They only show on
        // her card if the number is matched under the app user's "IR" country code. The third call
        // is with a different number and must stay out.
        addCall("09120000003", 1000, CallLog.Calls.INCOMING_TYPE);
        addCall("09120000003", 2000, CallLog.Calls.MISSED_TYPE);
        addCall("09120000009", 3000, CallLog.Calls.OUTGOING_TYPE);

        // Opens the home screen the way the launcher does. The name-search button lives there.
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        home.findViewById(R.id.name_search_relative_layout).performClick();
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AutoCompleteTextView input = (AutoCompleteTextView) search.findViewById(R.id.search_input_view);
        input.setText("carol");
        // Searching starts on the keyboard's search action, not on text change, so setting the
        // text alone would query nothing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("the name-search result", () -> results.getAdapter().getItemCount() > 0);
        // The RecyclerView creates no child views until it is measured and laid out. Without these
        // two calls getChildAt(0) would return null.
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.getChildAt(0).findViewById(R.id.primary_action_view).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        // The search result must ask the card to show the shared connection. A card opened without
        // this flag is not expected to look the path up.
        assertTrue(opened.getBooleanExtra("extra_show_shared_connection", false));
        final ContactCardScreen card = Robolectric.buildActivity(ContactCardScreen.class, opened).setup().get();

        // the two calls with the number: a header row, the calls and the past-history footer
        final RecyclerView calls = (RecyclerView) card.findViewById(R.id.recyclerview_calls_history);
        MainLooper.runUntil("the call history", () -> calls.getAdapter().getItemCount() > 0);
        // Four rows: one header, Carol's two calls (incoming and missed), and the past-history
        // footer. The call with the other number is left out.
        assertEquals(4, calls.getAdapter().getItemCount());
        // With calls present, the empty view that the tel: link test saw is hidden.
        assertEquals(View.GONE, card.findViewById(R.id.emptyView).getVisibility());

        // the shared connection: You -> Bob -> Carol; Bob opens his own card
        final LinearLayout path = (LinearLayout) card.findViewById(R.id.comm_conn_linear_layout);
        // The path view is filled in asynchronously. Three children match You, Bob and Carol.
        MainLooper.runUntil("the shared path", () -> path.getChildCount() == 3);
        assertEquals(View.VISIBLE, card.findViewById(R.id.comm_conn_card_view_layout).getVisibility());
        assertEquals("You", ((TextView) path.getChildAt(0).findViewById(R.id.comm_conn_text)).getText().toString());
        assertEquals("Bob", ((TextView) path.getChildAt(1).findViewById(R.id.comm_conn_text)).getText().toString());
        assertEquals("Carol", ((TextView) path.getChildAt(2).findViewById(R.id.comm_conn_text)).getText().toString());
        path.getChildAt(1).performClick();
        // Tapping the middle node opens Bob's own card. The number extra is in the "+" form of his
        // number.
        assertEquals("+989120000002", shadowOf(card).getNextStartedActivity().getStringExtra("number"));

        // share writes the contact as a vCard and offers it
        // FileProvider caches its roots statically; each Robolectric test has a new data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        // Sharing writes the vCard in the background and then starts the share, so the next lines
        // wait for the started intent.
        shadowOf(card).clickMenuItem(R.id.action_share_contact);
        final Intent[] share = new Intent[1];
        // The share is started on the application context, not on the card, so the application's
        // shadow is polled. The assignment inside the condition keeps the intent that was
        // consumed.
        MainLooper.runUntil("the vCard share", () -> (share[0] = shadowOf(App.getInstance()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("text/x-vcard", share[0].getType());
        Uri vCard = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is read through the app's ContentResolver from the content URI the
        // FileProvider issued. This also shows the URI resolves to the written file.
        try (InputStream in = App.getInstance().getContentResolver().openInputStream(vCard);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            String text = scanner.useDelimiter("\\A").next();
            // A vCard 3.0 uses CRLF line endings. Each expected line is matched with its "\r\n",
            // so the format and the line breaks are checked together.
            assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"));
            assertTrue(text, text.contains("FN:Carol King\r\n"));
            // The number is written in its international "+" form and typed as a work voice line.
            assertTrue(text, text.contains("TEL;TYPE=WORK,VOICE:+989120000003\r\n"));
        }
    }
}
