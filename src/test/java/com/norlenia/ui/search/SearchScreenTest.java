package com.norlenia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.SearchHistoryDao;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The search screen opened from the home screen's search tab; a number typed in is looked up on
 * the replacement server, where another user registered it with a name; a name is looked up in the
 * phonebook, then on the server page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    private static final String OTHER = "989120000002";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, OTHER, "Bob", "Stone", null);
        User user = ServerSetup.registeredUser("+989120000001", "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SearchScreen openFromHomeSearchTab() {
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        home.findViewById(R.id.name_search_relative_layout).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchScreen.class.getName(), search.getComponent().getClassName());
        return Robolectric.buildActivity(SearchScreen.class, search).setup().get();
    }

    @Test
    public void aNumberGivesOneResultFromTheServerThatOpensTheContactCard() throws Exception {
        SearchScreen screen = openFromHomeSearchTab();
        assertEquals("+98", ((TextView) screen.findViewById(R.id.select_country_code_box)).getText().toString());

        AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.search_input_view);
        input.setText("09120000002");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // While the number is searched its progress notification shows; the result removes it.
        ShadowNotificationManager tray = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(screen.getString(R.string.search_notification_title, "+" + OTHER),
                tray.getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        final RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("the search result", () -> results.getAdapter().getItemCount() > 0);
        assertNull(tray.getNotification(5));
        // One result and the adapter's footer row.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.search_result_empty).getVisibility());
        results.measure(0, 0);
        results.layout(0, 0, 480, 800);
        View row = results.getChildAt(0);
        assertNotNull(row);
        // A result from outside the phonebook shows the number first and the name below it.
        assertEquals("+" + OTHER, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.phone_number)).getText().toString());

        row.findViewById(R.id.primary_action_view).performClick();
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("+" + OTHER, card.getStringExtra("number"));

        // the number is kept in the search history as typed
        Cursor history = new SearchHistoryDao().getAllSearchHistory();
        assertTrue(history.moveToFirst());
        assertEquals("09120000002", history.getString(history.getColumnIndex("search_phone_number")));
        history.close();

        // The third search that names someone outside the phonebook asks for a rating.
        for (int i = 2; i <= 3; i++) {
            assertNull(screen.getFragmentManager().findFragmentByTag("rate_holaa_dialog"));
            search(screen, "09120000002");
            MainLooper.runUntil("the search result", () -> tray.getNotification(5) == null);
        }
        assertNotNull(screen.getFragmentManager().findFragmentByTag("rate_holaa_dialog"));
    }

    private static void search(SearchScreen screen, String text) {
        AutoCompleteTextView input = (AutoCompleteTextView) screen.findViewById(R.id.search_input_view);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Lays the list out as a screen would, so the screen sees how far it is scrolled. */
    private static int layOut(RecyclerView results) {
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        return results.getAdapter().getItemCount();
    }

    @Test
    public void aNameFindsThePhonebookThenTheServerOverTwoPages() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FakeContacts.install("Carol Phone", "09121112233");
        AppPreferences.putBoolean("upload_reqd", true);
        for (int i = 10; i < 22; i++) {
            OtherUser.register(server, "9891200000" + i, "Carol", "User" + i, null);
        }
        // another user holds the phonebook's Carol, uploaded in national form as the app sends it
        OtherUser.register(server, "989120000009", "Dan", "Hill", null).uploadPhonebook("Carol", "Phone", "9121112233");
        SearchScreen screen = openFromHomeSearchTab();

        search(screen, "carol");

        // the phonebook's hit, joined by the server's hit for its number, then the server's 12
        // others over two pages as the list scrolls to its end; one footer row
        final RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("both server pages", () -> layOut(results) == 1 + 12 + 1);
        ContactSearchAdapter adapter = (ContactSearchAdapter) results.getAdapter();
        results.scrollToPosition(0);
        layOut(results);
        View first = results.getChildAt(0);
        assertEquals("Carol Phone", ((TextView) first.findViewById(R.id.contact_name)).getText().toString());
        results.scrollToPosition(12);
        layOut(results);
        View last = results.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("+989120000021", ((TextView) last.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Carol User21", ((TextView) last.findViewById(R.id.phone_number)).getText().toString());
        assertEquals(adapter.getItemCount(), layOut(results));
    }

    @Test
    public void aShortNameAndTheServerLimitShowTheirMessages() throws Exception {
        AppPreferences.putBoolean("upload_reqd", true);
        SearchScreen screen = openFromHomeSearchTab();

        search(screen, "bo");
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.err_search_min_char_required), ShadowToast.getTextOfLatestToast());

        server.setSearchLimits(0, 100);
        search(screen, "bob");
        MainLooper.runUntil("the limit message", () -> screen.getString(R.string.err_name_search_limit_exceed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_result_empty).getVisibility());
    }
}
