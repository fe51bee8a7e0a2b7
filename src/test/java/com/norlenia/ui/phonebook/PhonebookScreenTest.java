/*
 * Opens the phonebook as a user would, from the home screen's drawer, over three fake contacts. It
 * checks sorting under letter headers, search filtering and the intent that opens the contact
 * card. setUp grants the contacts permission, installs the contacts and sets the country before
 * any activity is built. row forces a fixed measure and layout so the list creates its child
 * views. text turns a hidden view into null.
 */
package com.norlenia.ui.phonebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/** The phonebook opened from the home screen's drawer, over the device's contacts. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookScreenTest {

    @Before
    public void setUp() {
        // Granted before the screen exists, so the screen can read the fake contacts when it is
        // built.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Name and number pairs. Alex Ray and Ann Lee share A and Bob Stone stands alone under B,
        // which gives the sections A and B.
        FakeContacts.install("Bob Stone", "09120000002", "Ann Lee", "09120000003", "Alex Ray", "09120000004");
        User.getInstance().setCountryCode("IR");
    }

    private PhonebookScreen openFromDrawer() {
        // performIdentifierAction runs the drawer item as if it were tapped. The started intent is
        // checked and then used to build the screen.
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.nav_phonebook, 0);
        Intent phonebook = shadowOf(home).getNextStartedActivity();
        assertEquals(PhonebookScreen.class.getName(), phonebook.getComponent().getClassName());
        return Robolectric.buildActivity(PhonebookScreen.class, phonebook).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView has no children until it is measured and laid out. An 800-pixel height
        // leaves room for all three rows. position is a child index, so it matches the adapter
        // position only while the list is unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Any visibility other than VISIBLE yields null, so a hidden header compares equal to
        // null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listsContactsUnderLetterHeadersFiltersThemAndOpensTheCard() {
        PhonebookScreen screen = openFromDrawer();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.phonebook_recyclerview);
        assertNotNull((VerticalRecyclerViewFastScroller) screen.findViewById(R.id.phonebook_recyclerview_fast_scroller));
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());

        PhonebookAdapter adapter = (PhonebookAdapter) list.getAdapter();
        // Sorted by name: Alex Ray at 0 with header A, Ann Lee at 1 with no header because the
        // letter repeats, Bob Stone at 2 with header B.
        assertEquals(3, adapter.getItemCount());
        assertArrayEquals(new Object[]{"A", "B"}, adapter.getSections());
        assertEquals("Alex Ray", text(row(list, 0), R.id.contact_name));
        assertEquals("A", text(row(list, 0), R.id.itemHeader));
        assertEquals(null, text(row(list, 1), R.id.itemHeader));
        assertEquals("B", text(row(list, 2), R.id.itemHeader));

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.main_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_phonebook_search).getActionView();
        // Passing false filters without submitting. Idling lets the filter result post, and "bo"
        // leaves only Bob Stone at row 0.
        search.setQuery("bo", false);
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getItemCount());
        View bob = row(list, 0);
        assertEquals("09120000002", text(bob, R.id.phone_number));

        // The card gets the contact's name and, as caller, the phonebook's class name.
        bob.findViewById(R.id.primary_action_view).performClick();
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("Bob Stone", card.getStringExtra("name"));
        assertEquals(PhonebookScreen.class.getName(), card.getStringExtra("caller"));
    }
}
