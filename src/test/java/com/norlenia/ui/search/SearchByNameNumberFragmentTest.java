package com.norlenia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.storage.SearchHistoryDao;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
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
 * The home screen's search tab over three earlier searches: the history list, a tap that searches
 * again on the search screen, and deleting the marked entries, then all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchByNameNumberFragmentTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        ServerSetup.registeredUser("+989120000001", "IR");
        SearchHistoryDao history = new SearchHistoryDao();
        // apart on the real clock, which the history stamps (Robolectric's SystemClock.sleep does
        // not move it), so newest first is one order
        history.insert("09120000004");
        Thread.sleep(5);
        history.insert("09120000003");
        Thread.sleep(5);
        history.insert("09120000002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        return layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String number(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.search_item_string)).getText().toString();
    }

    /** Presses the dialog's "yes" (shown in the negative slot) on the delete confirmation. */
    private static void confirmDelete(AppMainActivity home, RecyclerView list) {
        row(list, 0).findViewById(R.id.search_history_delete_button).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("deleteCallLogDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsHistorySearchesAgainAndDeletesSelectedThenAll() throws Exception {
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.search_history_list);

        // a header, then the searches newest first
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("09120000002", number(list, 1));
        assertEquals("09120000004", number(list, 3));

        // a tap searches again on the search screen
        row(list, 1).findViewById(R.id.search_history_main_view).performClick();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchScreen.class.getName(), again.getComponent().getClassName());
        SearchScreen search = Robolectric.buildActivity(SearchScreen.class, again).setup().get();
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("the search result", () -> results.getAdapter().getItemCount() > 0);
        assertEquals("+989120000002", ((TextView) layOut(results).getChildAt(0).findViewById(R.id.contact_name))
                .getText().toString());

        // a long press marks an entry, taps mark more; delete removes the marked ones
        row(list, 1).findViewById(R.id.search_history_main_view).performLongClick();
        row(list, 2).findViewById(R.id.search_history_main_view).performClick();
        confirmDelete(home, list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("09120000004", number(list, 1));

        // with nothing marked, delete removes all
        confirmDelete(home, list);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_emptyView).getVisibility());
    }
}
