/*
 * Opens the search screen through the home screen, with READ_CONTACTS granted and one phonebook
 * contact installed. It searches a number and taps entries of the first result's popup, checking
 * the intent each starts or the dialog it opens. Entries are chosen by position, so the assertions
 * on the popup's texts fix which position maps to which action. A registered number shows five
 * entries, and for a phonebook contact Add contact is dropped and Edit contact comes last.
 */
package com.norlenia.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.ui.search.SearchScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The row popup of the search screen's results: for a number another user registered on the
 * replacement server (call, SMS, add contact, block with its dialog, unblock, share) and for a
 * number in the phonebook (edit).
 */
@RunWith(RobolectricTestRunner.class)
public class ListPopupViewTest {

    /**
     * The other user's number in the form the intents carry; it is searched as 09120000002.
     */
    private static final String BOB = "+989120000002";

    private StubServer server;
    private SearchScreen screen;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        ServerSetup.registeredUser("+989120000001", "IR");
        // Granted before the contacts are installed and searched, so that the app may read the
        // phonebook.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContacts.install("Dan Ray", "09120000004");

        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        home.findViewById(R.id.name_search_relative_layout).performClick();
        // Built from the intent the home screen's search field recorded.
        screen = Robolectric.buildActivity(SearchScreen.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void search(String number) throws Exception {
        AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.search_input_view);
        input.setText(number);
        // The keyboard's search action runs the search, and the result arrives asynchronously.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("the search result", () -> results.getAdapter().getItemCount() > 0);
    }

    /** Opens the popup from the first result's menu icon and returns its texts. */
    private ListPopupWindow openPopup(List<String> texts) {
        RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_recyclerview);
        // measure(0, 0) uses an UNSPECIFIED size; the layout call that follows creates the first
        // result's view.
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        results.getChildAt(0).findViewById(R.id.secondary_action_icon).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        ListAdapter adapter = popup.getListView().getAdapter();
        // Fills the caller's list with the popup's labels, clearing it first, so that the caller
        // can check them after the popup is dismissed.
        texts.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add((String) adapter.getItem(i));
        }
        return popup;
    }

    /**
     * Clicks the entry at the position and returns the next recorded activity intent, or null if
     * none was started.
     */
    private Intent choose(int position) {
        openPopup(new ArrayList<String>()).performItemClick(position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachActionStartsItsIntentOrDialog() throws Exception {
        search("09120000002");
        List<String> texts = new ArrayList<>();
        openPopup(texts).dismiss();
        assertEquals(Arrays.asList("Call", "Send SMS", "Add contact", "Block", "Share contact"), texts);

        Intent call = choose(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + BOB, call.getDataString());
        Intent sms = choose(1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + BOB, sms.getDataString());
        Intent add = choose(2);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(BOB, add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // FileProvider caches its roots statically; each Robolectric test has a new data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        // Position 4 shares a vCard, which is written off the click, so the test waits for the
        // send intent.
        openPopup(texts).performItemClick(4);
        final Intent[] share = new Intent[1];
        MainLooper.runUntil("the vCard share", () -> (share[0] = shadowOf(App.getInstance()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("text/x-vcard", share[0].getType());

        // block asks for confirmation; once blocked the popup offers unblock
        openPopup(texts).performItemClick(3);
        // Runs the pending transaction, so that the dialog fragment tagged "new_dialog" can be
        // found; its positive button confirms the block.
        screen.getFragmentManager().executePendingTransactions();
        DialogFragment reason = (DialogFragment) screen.getFragmentManager().findFragmentByTag("new_dialog");
        assertNotNull(reason);
        ((AlertDialog) reason.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil("the block", () -> DetailController.getInstance().isContactBlocked(BOB));
        // The same position now reads Unblock, and it unblocks without a dialog.
        openPopup(texts).performItemClick(3);
        assertEquals("Unblock", texts.get(3));
        MainLooper.runUntil("the unblock", () -> !DetailController.getInstance().isContactBlocked(BOB));

        // a phonebook contact is edited in the phonebook
        search("09120000004");
        openPopup(texts).dismiss();
        assertEquals(Arrays.asList("Call", "Send SMS", "Block", "Share contact", "Edit contact"), texts);
        Intent edit = choose(4);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent targets the installed contact's row in the contacts provider.
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/1", edit.getDataString());
        // Runs the main-thread work still pending before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
