package com.norlenia.ui.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.ui.phonebook.PhonebookScreen;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The block list opened from the home screen's block tab: a number added through the add dialogs
 * is blocked here and on the replacement server, and unblocked from its row; a contact picked
 * from the phonebook is offered for blocking.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListScreenTest {

    private static final String BLOCKED = "989120000003";

    private StubServer server;
    private OtherUser bob;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        bob = OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        ServerSetup.registeredUser("+989120000001", "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BlockListScreen openFromBlockTab() {
        HellowPreferences.putInt("app_state", 3);
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).create().get();
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.my_block_list_layout).performClick();
        Intent blockList = shadowOf(home).getNextStartedActivity();
        assertEquals(BlockListScreen.class.getName(), blockList.getComponent().getClassName());
        return Robolectric.buildActivity(BlockListScreen.class, blockList).setup().get();
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNumberAddedByHandIsBlockedThenUnblockedFromItsRow() throws Exception {
        BlockListScreen screen = openFromBlockTab();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.blocklist_recyclerview);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());

        screen.findViewById(R.id.fab).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog addNumber = latestDialog();
        assertEquals("+98", ((TextView) addNumber.findViewById(R.id.countryCode)).getText().toString());
        ((EditText) addNumber.findViewById(R.id.phoneNumber)).setText("09120000003");
        addNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MainLooper.runUntil("the blocked row", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("+" + BLOCKED, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        MainLooper.runUntil("the block on the server", () -> bob.lookUp(BLOCKED).get("blockCount").getAsInt() == 1);

        row.findViewById(R.id.secondary_action_icon).performClick();
        MainLooper.runUntil("the unblock", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void aContactPickedFromThePhonebookIsOfferedForBlocking() {
        FakeContacts.install("Ann Lee", "09120000003");
        BlockListScreen screen = Robolectric.buildActivity(BlockListScreen.class,
                IntentFactory.getBlockListScreenIntent(App.getInstance())).setup().get();
        screen.findViewById(R.id.fab).performClick();
        latestDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhonebookScreen.class.getName(), pick.intent.getComponent().getClassName());

        PhonebookScreen phonebook = Robolectric.buildActivity(PhonebookScreen.class, pick.intent).setup().get();
        RecyclerView contacts = (RecyclerView) phonebook.findViewById(R.id.phonebook_recyclerview);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        // Picker rows have no popup menu.
        assertEquals(View.GONE, contacts.getChildAt(0).findViewById(R.id.secondary_action_icon).getVisibility());
        contacts.getChildAt(0).performClick();
        assertTrue(phonebook.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phonebook).getResultCode());

        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(phonebook).getResultIntent());
        assertEquals(screen.getString(R.string.block_confirm_message, "Ann Lee (09120000003)"),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
