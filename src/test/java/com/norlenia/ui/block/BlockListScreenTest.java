/*
 * Drives the block list screen and BlockListService under Robolectric against a replacement server
 * that each test creates and tearDown stops. setUp registers another user and the app's own user
 * on that server and empties the local "blocked" table. The tests then either click through the UI
 * or start the service with a sync value, and wait with MainLooper.runUntil for one of three
 * places to change: the adapter, the local table seen through BlockContactDaoImpl, or the server's
 * view read through OtherUser. Activities and services the app asks Android to start are only
 * recorded by Robolectric, so the helpers read each recorded intent and build the activity or
 * service from it.
 */
package com.norlenia.ui.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.request.BlockOrUnblockContactRequest;
import com.norlenia.services.phonebook.BlockListService;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.BlockViewFragmentTest;
import com.norlenia.ui.FakeContacts;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The block list opened from the home screen's block tab: a number added through the add dialogs
 * is blocked here and on the replacement server (an invalid or an already blocked number is
 * refused with its message), and unblocked from its row; a contact picked from the phonebook is
 * offered for blocking; BlockListService downloads the list after registration and uploads
 * pending changes with the delta.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListScreenTest {

    /**
     * The number in the form the table and the server store, with no leading plus. The tests type
     * it as 09120000003 with the +98 country code, and the screen shows it as "+" followed by this
     * value.
     */
    private static final String BLOCKED = "989120000003";

    private StubServer server;
    /**
     * The other registered user; the first test reads the server's block count for BLOCKED through
     * it.
     */
    private OtherUser bob;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // The app's user is registered with IR, whose +98 country code is what addByHand expects
        // the add dialog to show.
        bob = OtherUser.register(server, "989120000002", "Bob", "Stone", null);
        ServerSetup.registeredUser("+989120000001", "IR");
        // The database stays open from one test to the next.
        SQLHelper.getDatabase().delete("blocked", null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The click on the block tab's layout only records the intent. The screen is then built from
     * that same intent, so it gets whatever extras the home screen put in.
     */
    private BlockListScreen openFromBlockTab() {
        AppMainActivity home = BlockViewFragmentTest.openBlockTab();
        home.findViewById(R.id.my_block_list_layout).performClick();
        Intent blockList = shadowOf(home).getNextStartedActivity();
        assertEquals(BlockListScreen.class.getName(), blockList.getComponent().getClassName());
        return Robolectric.buildActivity(BlockListScreen.class, blockList).setup().get();
    }

    /** The add button's first choice: a number typed with the user's country, then Next. */
    private static void addByHand(BlockListScreen screen, String number) {
        // The add button opens a chooser dialog: item 0 is typing a number and item 1, used in the
        // second test, is picking from the phonebook.
        screen.findViewById(R.id.fab).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog addNumber = latestDialog();
        assertEquals("+98", ((TextView) addNumber.findViewById(R.id.countryCode)).getText().toString());
        ((EditText) addNumber.findViewById(R.id.phoneNumber)).setText(number);
        addNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by Next run, so that the toast or the confirmation dialog exists
        // before the caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so that a dialog shown from a posted runnable is already the latest one when it
     * is read.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNumberAddedByHandIsBlockedThenUnblockedFromItsRow() throws Exception {
        BlockListScreen screen = openFromBlockTab();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.blocklist_recyclerview);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());

        // "0912" is too short and only produces the invalid-number toast.
        addByHand(screen, "0912");
        assertEquals(screen.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        addByHand(screen, "09120000003");
        // A valid number's Next opens a confirmation dialog, and its positive button performs the
        // block.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The block is stored off the click, so the test waits for the adapter instead of
        // asserting at once.
        MainLooper.runUntil("the blocked row", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
        // A RecyclerView creates no child views until it is measured and laid out; the 480x800
        // size gives row 0 room to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("+" + BLOCKED, ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        MainLooper.runUntil("the block on the server", () -> bob.blockCount(BLOCKED) == 1);

        // Adding the same number a second time shows the already-blocked toast and leaves exactly
        // one row.
        addByHand(screen, "09120000003");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil("the already-blocked message", () -> screen.getString(R.string.settings_number_already_blocked)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getItemCount());

        // The row's secondary icon unblocks without any dialog; the list empties and the empty
        // view comes back.
        row.findViewById(R.id.secondary_action_icon).performClick();
        MainLooper.runUntil("the unblock", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void aContactPickedFromThePhonebookIsOfferedForBlocking() {
        // One installed contact, so it is the phonebook's first row.
        FakeContacts.install("Ann Lee", "09120000003");
        // Opened straight from IntentFactory's intent rather than through the home screen.
        BlockListScreen screen = Robolectric.buildActivity(BlockListScreen.class,
                IntentFactory.getBlockListScreenIntent(App.getInstance())).setup().get();
        screen.findViewById(R.id.fab).performClick();
        latestDialog().getListView().performItemClick(null, 1, 1);
        // The screen starts the phonebook for a result. The test plays both sides: it builds the
        // phonebook from the recorded intent, then hands its result back.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhonebookScreen.class.getName(), pick.intent.getComponent().getClassName());

        PhonebookScreen phonebook = Robolectric.buildActivity(PhonebookScreen.class, pick.intent).setup().get();
        RecyclerView contacts = (RecyclerView) phonebook.findViewById(R.id.phonebook_recyclerview);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 480, 800);
        // Picker rows have no popup menu.
        assertEquals(View.GONE, contacts.getChildAt(0).findViewById(R.id.secondary_action_icon).getVisibility());
        // Clicking a picker row finishes the phonebook with RESULT_OK and the picked contact in
        // its result intent.
        contacts.getChildAt(0).performClick();
        assertTrue(phonebook.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phonebook).getResultCode());

        // The original request intent lets Robolectric find the request code, so the screen's
        // result handling runs as after a real pick.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(phonebook).getResultIntent());
        // The confirmation text formats the contact as name then number in parentheses, with the
        // number as stored in the contact, for example "Ann Lee (09120000003)".
        assertEquals(screen.getString(R.string.block_confirm_message, "Ann Lee (09120000003)"),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theServersListComesDownAfterRegistrationAndPendingChangesGoUpWithTheDelta() throws Exception {
        // The user's earlier phone blocked a number.
        OtherUser earlierPhone = OtherUser.register(server, "989120000001", "Ann", "Lee", null).block("989120000005");

        // Registration ends on the home screen, which fetches the whole list (sync 1).
        Robolectric.buildActivity(AppMainActivity.class, new Intent(App.getInstance(), AppMainActivity.class)
                .putExtra("IS_FROM_REGISTRATION", true)).setup();
        // The home screen opened after registration starts BlockListService with sync 1, the full
        // download.
        runStartedBlockListService(1);
        MainLooper.runUntil("the downloaded list", () -> new BlockContactDaoImpl().fetchAll().size() == 1);
        // The downloaded row carries its display number with the leading plus.
        assertEquals("+989120000005", new BlockContactDaoImpl().fetchAll().get(0).getDisplay_phone_number());

        // Offline, a block and an unblock stay pending (as BlockOrUnblockContactRequest leaves them).
        BlockedContactModel blocked = new BlockedContactModel();
        blocked.setBlocked_phone_number(BLOCKED);
        blocked.setDisplay_phone_number("+" + BLOCKED);
        blocked.setPending_upload(true);
        // A row inserted with pending_upload set exists only locally until a sync uploads it.
        new BlockContactDaoImpl().insert(blocked);
        // softdelete keeps the downloaded row but marks it for deletion. The last test shows that
        // fetchAll then hides it, while fetchAllIncludingPendings still returns it flagged
        // pending_delete.
        new BlockContactDaoImpl().softdelete(new BlockContactDaoImpl().fetch("989120000005"));

        // A later start of the home screen with the delta upload sends them (sync 2).
        Robolectric.buildActivity(AppMainActivity.class, new Intent(App.getInstance(), AppMainActivity.class)
                .putExtra("upload_reqd", true)).setup();
        runStartedBlockListService(2);
        // The server ends with BLOCKED only: the upload added it and removed the number that had
        // been blocked earlier.
        MainLooper.runUntil("the server's list", () -> earlierPhone.blockList().equals(Collections.singletonList(BLOCKED)));
        // After a successful upload the soft-deleted row is gone and the new row is kept with its
        // pending flag cleared.
        MainLooper.runUntil("the local rows", () -> new BlockContactDaoImpl().fetchAllIncludingPendings().size() == 1
                && !new BlockContactDaoImpl().fetchAllIncludingPendings().get(0).isPending_upload());
    }

    @Test
    public void anUnblockTheServerMissesStaysPendingUntilADeltaSyncGetsItThrough() throws Exception {
        // Registers the app user's own number so the test can read that account's list on the
        // server.
        OtherUser ownPhone = OtherUser.register(server, "989120000001", "Ann", "Lee", null);
        BlockedContactModel blocked = new BlockedContactModel();
        blocked.setBlocked_phone_number(BLOCKED);
        blocked.setDisplay_phone_number("+" + BLOCKED);
        blocked.setPending_upload(true);
        new BlockContactDaoImpl().insert(blocked);
        // The delta sync uploads the pending row, and the server list then holds BLOCKED.
        deltaSync();
        assertEquals(Collections.singletonList(BLOCKED), ownPhone.blockList());

        // The server is out of reach for the unblock and the next delta sync.
        StubServer down = StubServer.start();
        // A server that is started and stopped at once gives the app an address where its requests
        // fail.
        down.stop();
        ServerSetup.pointAppAt(down);
        // The request makes a network call, so the unblock runs on its own thread and the test
        // waits for that thread to end.
        Thread unblock = new Thread(new BlockOrUnblockContactRequest(App.getInstance(), "+" + BLOCKED, 2, null)::execute);
        unblock.start();
        MainLooper.runUntil("the unblock", () -> !unblock.isAlive());
        // Even though the server call failed, the row is already gone from fetchAll.
        assertTrue(new BlockContactDaoImpl().fetchAll().isEmpty());
        deltaSync();
        // A delta sync that cannot reach the server leaves the row flagged pending_delete.
        assertTrue(new BlockContactDaoImpl().fetchAllIncludingPendings().get(0).isPending_delete());

        ServerSetup.pointAppAt(server);
        // Once the server can be reached again, the delta sync removes the number there and drops
        // the local row.
        deltaSync();
        assertTrue(ownPhone.blockList().isEmpty());
        assertTrue(new BlockContactDaoImpl().fetchAllIncludingPendings().isEmpty());
    }

    /** A delta sync (2), as the home screen starts it, run to its end. */
    private static void deltaSync() throws Exception {
        // Builds the service directly with sync 2 and starts it with flags 0 and start id 1. The
        // test knows the work has ended only when the service stops itself, and destroys it
        // afterwards.
        ServiceController<BlockListService> controller = Robolectric.buildService(BlockListService.class,
                new Intent(App.getInstance(), BlockListService.class).putExtra("sync", 2));
        BlockListService service = controller.create().get();
        controller.startCommand(0, 1);
        MainLooper.runUntil("the delta sync", () -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    /** Runs the BlockListService the app asked Android to start, as Android would. */
    private static void runStartedBlockListService(int sync) {
        Intent started;
        do {
            started = shadowOf(App.getInstance()).getNextStartedService();
        } while (started.getComponent() == null
                || !BlockListService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(sync, started.getIntExtra("sync", 0));
        Robolectric.buildService(BlockListService.class, started).create().startCommand(0, 1);
    }
}
