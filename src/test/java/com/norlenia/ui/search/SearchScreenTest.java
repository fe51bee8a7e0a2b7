package com.norlenia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search screen opened from the home screen's search tab; a number typed in is looked up on
 * the replacement server, where another user registered it with a name.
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
        HellowPreferences.putInt("app_state", 3);
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).create().get();
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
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

        final RecyclerView results = (RecyclerView) screen.findViewById(R.id.search_recyclerview);
        MainLooper.runUntil("the search result", () -> results.getAdapter().getItemCount() > 0);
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
    }
}
