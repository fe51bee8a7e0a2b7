/*
 * Drives the home screen's call log tab under Robolectric over a call log provider registered for
 * the test, with a replacement server receiving backups. Calls are added to the provider before
 * the tab opens. Helpers then read back three views of the same calls: the provider's rows, the
 * server's stored calls over HTTP, and the RecyclerView's laid-out rows as text. The tests compare
 * these after taps on filters, the footer, rows and delete dialogs. The tab loads and deletes
 * asynchronously and backups run in a service the test has to start itself, so every check waits
 * through MainLooper.runUntil.
 */
package com.norlenia.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.services.backup.BackupCallLogIntentService;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The home screen's call log tab over the system call log, with call-log backup on. */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    /**
     * One hour in milliseconds, used to space call dates so that the newest-first order is fixed.
     */
    private static final long HOUR = 3600000L;

    private StubServer server;
    private AppMainActivity home;
    private View tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // The server's call log path uses this number without its plus.
        ServerSetup.registeredUser("+12015550100", "US");
        // The database stays open from one test to the next.
        SQLHelper.getDatabase().delete("backup_call_logs", null, null);
        // Backed-up calls and blocked call ids from an earlier test would otherwise show up in the
        // past history and in the blocked filter.
        SQLHelper.getDatabase().delete("blockedcallids", null, null);
        // Registers the test's provider under the system call log authority, so that the app's
        // queries and callLog() both reach it.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The numbers left in the system call log, newest first, with the "new" flag of missed calls. */
    private static List<String> callLog() {
        // Sorted by DATE descending. A row whose NEW column is 1 gets " new" appended, as in
        // "+12015550133 new".
        List<String> calls = new ArrayList<>();
        Cursor cursor = App.getInstance().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.NEW}, null, null, CallLog.Calls.DATE + " DESC");
        while (cursor.moveToNext()) {
            calls.add(cursor.getString(0) + (cursor.getInt(1) == 1 ? " new" : ""));
        }
        cursor.close();
        return calls;
    }

    /** The numbers of the calls the replacement holds for the user, newest first. */
    private List<String> serverCallLog() throws Exception {
        // Sends a GET for up to 50 calls with the user's token. The \A delimiter makes
        // Scanner.next return the whole body, and the numbers in call_entry come back without the
        // plus.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/calllog/12015550100?count=50").openConnection();
        connection.setRequestProperty("Authorization", User.getInstance().getToken());
        List<String> calls = new ArrayList<>();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            for (JsonElement call : JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject()
                    .getAsJsonArray("call_entry")) {
                calls.add(call.getAsJsonObject().get("phone_number").getAsString());
            }
        }
        return calls;
    }

    /** The rows on screen: "name (count) second line", and the footer's text. */
    private List<String> rows() {
        // Lays the list out tall so the rows the tests expect exist as children; only laid-out
        // children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof CallLogAdapterViewHolder) {
                CallLogAdapterViewHolder row = (CallLogAdapterViewHolder) holder;
                // Name and count are trimmed together, and the number is added only while its view
                // is visible. A call with no name reads "+12015550122" alone, so its number shows
                // in the name view and the number view is hidden. Grouped calls read like "Ann Lee
                // (2) +12015550111".
                rows.add((row.mNameView.getText() + " " + row.mCountView.getText()).trim()
                        + (row.mNumberView.getVisibility() == View.VISIBLE ? " " + row.mNumberView.getText() : ""));
            } else if (holder instanceof CallLogAdapter.AdHolder) {
                rows.add("ad");
            } else if (holder.itemView.getVisibility() == View.VISIBLE) {
                rows.add("footer: " + ((TextView) holder.itemView.findViewById(R.id.text_footer)).getText());
            }
        }
        return rows;
    }

    /**
     * When waiting times out, the caught AssertionError is replaced by an equality failure that
     * prints both lists. With no arguments it expects no rows and no footer.
     */
    private void expectRows(String... expected) throws Exception {
        List<String> rows = Arrays.asList(expected);
        try {
            MainLooper.runUntil("rows " + rows, () -> rows.equals(rows()));
        } catch (AssertionError timedOut) {
            assertEquals(rows, rows());
        }
    }

    private View row(String text) {
        List<String> rows = rows();
        // Maps the row's text to its child index and returns primaryView, the view that takes
        // clicks and long clicks.
        return ((CallLogAdapterViewHolder) list.getChildViewHolder(list.getChildAt(rows.indexOf(text)))).primaryView;
    }

    /** Taps an entry of the popup menu that the button opened. */
    private void choose(int button, int item) throws Exception {
        tab.findViewById(button).performClick();
        // The always-true condition just lets the main looper run, so the popup posted by the
        // click is shown.
        MainLooper.runUntil("the popup", () -> true);
        ListView menu = findListView(shadowOf(App.getInstance()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu entries are matched by item id rather than by position.
            if (((android.view.MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Depth-first search for the first ListView inside the popup's content; returns null if there
     * is none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findListView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The delete dialog's "yes" (labelled on its negative slot). */
    private void confirmDelete() throws Exception {
        // The dialog is a fragment shown through a transaction, so it is looked up by tag only
        // after it has been added.
        MainLooper.runUntil("the delete dialog",
                () -> home.getSupportFragmentManager().findFragmentByTag("deleteCallLogDialog") != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("deleteCallLogDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private static void runStartedBackups() throws Exception {
        // Drains every recorded service start and runs each backup service until it stops itself;
        // other services are dropped.
        for (Intent started; (started = shadowOf(App.getInstance()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(BackupCallLogIntentService.class.getName())) {
                ServiceController<BackupCallLogIntentService> controller =
                        Robolectric.buildService(BackupCallLogIntentService.class, started);
                IntentService service = controller.create().get();
                controller.startCommand(0, 1);
                MainLooper.runUntil("the backup", () -> shadowOf(service).isStoppedBySelf());
                controller.destroy();
            }
        }
    }

    private void openTab() {
        // Tab 0 is the call log, and its view comes from the CallLogFragment among the home
        // screen's fragments.
        home = AppMainActivityTest.openFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(0).select();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                tab = fragment.getView();
            }
        }
        list = (RecyclerView) tab.findViewById(R.id.call_logs_list);
    }

    @Test
    public void theRowsGoOnAfterTheAdSlotInTheEleventhPlace() throws Exception {
        long now = System.currentTimeMillis();
        List<String> expected = new ArrayList<>();
        // Twelve incoming calls from different numbers, the first caller newest, each an hour
        // older than the one before.
        for (int caller = 1; caller <= 12; caller++) {
            CallLogQueryHandlerTest.addCall("+120155501" + (10 + caller), now - caller * HOUR, 30,
                    CallLog.Calls.INCOMING_TYPE, null, 0);
            expected.add("+120155501" + (10 + caller));
        }
        // The ad slot takes index 10, the eleventh place, so callers 11 and 12 follow it.
        expected.add(10, "ad");
        openTab();
        // Read after openTab, since getString needs the home screen.
        expected.add("footer: " + home.getString(R.string.show_past_history));
        expectRows(expected.toArray(new String[0]));
    }

    @Test
    public void groupsFiltersDeletesShowsPastHistoryAndOpensTheCard() throws Exception {
        long now = System.currentTimeMillis();
        CallLogQueryHandlerTest.addCall("+12015550155", now - 48 * HOUR, 30, CallLog.Calls.INCOMING_TYPE, "Cid Moe", 0);
        CallLogQueryHandlerTest.addCall("+12015550122", now - 5 * HOUR, 30, CallLog.Calls.OUTGOING_TYPE, null, 0);
        // A rejected call whose id is stored in the blocked call id table, which the blocked
        // filter shows; its name is empty.
        long blocked = CallLogQueryHandlerTest.addCall("+12015550144", now - 4 * HOUR, 30, CallLog.Calls.REJECTED_TYPE, "", 0);
        new BlockCallIdsDaoImpl().insert(blocked);
        // The two calls from this number are next to each other in time (3 and 2 hours ago), so
        // they group into one row with "(2)".
        CallLogQueryHandlerTest.addCall("+12015550111", now - 3 * HOUR, 30, CallLog.Calls.INCOMING_TYPE, "Ann Lee", 0);
        CallLogQueryHandlerTest.addCall("+12015550111", now - 2 * HOUR, 30, CallLog.Calls.OUTGOING_TYPE, "Ann Lee", 0);
        CallLogQueryHandlerTest.addCall("+12015550133", now - HOUR, 30, CallLog.Calls.MISSED_TYPE, null, 1);

        openTab();
        String more = "footer: " + home.getString(R.string.show_past_history);

        // Calls of one number in a row make one row; the missed call is marked seen.
        expectRows("+12015550133", "Ann Lee (2) +12015550111", "+12015550144", "+12015550122",
                "Cid Moe +12015550155", more);
        MainLooper.runUntil("the missed call marked seen", () -> !callLog().contains("+12015550133 new"));

        // The tab backed the calls up, here and on the server; the system then drops the oldest
        // one from its log.
        runStartedBackups();
        // The server keeps both calls of the group as separate entries, newest first, with numbers
        // without the plus.
        assertEquals(Arrays.asList("12015550133", "12015550111", "12015550111", "12015550144", "12015550122",
                "12015550155"), serverCallLog());
        // After this delete the oldest call is left only in the backup table, so the reloaded
        // lists below lose it.
        App.getInstance().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number = ?",
                new String[]{"+12015550155"});

        choose(R.id.select_call_filter, R.id.call_type_incoming);
        // Only the group's incoming call matches the incoming filter, so its row has no count.
        expectRows("Ann Lee +12015550111", more);
        choose(R.id.select_call_filter, R.id.call_type_outgoing);
        expectRows("Ann Lee +12015550111", "+12015550122", more);
        choose(R.id.select_call_filter, R.id.call_type_missed);
        expectRows("+12015550133", more);
        choose(R.id.select_call_filter, R.id.call_type_unknown);
        // The "unknown" filter shows the three calls with a null or empty name: 133, 144 and 122.
        expectRows("+12015550133", "+12015550144", "+12015550122", more);
        choose(R.id.select_call_filter, R.id.call_type_blocked);
        // The blocked filter shows the call whose id was stored in the blocked call id table.
        expectRows("+12015550144", more);
        choose(R.id.select_call_filter, R.id.call_type_all);
        expectRows("+12015550133", "Ann Lee (2) +12015550111", "+12015550144", "+12015550122",
                more);

        // Past history comes back from the backup table.
        list.getChildAt(4).findViewById(R.id.text_footer).performClick();
        expectRows("+12015550133", "Ann Lee (2) +12015550111", "+12015550144", "+12015550122",
                "Cid Moe +12015550155");

        // A row opens the contact card.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // earlier screens
        }
        row("Ann Lee (2) +12015550111").performClick();
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("Ann Lee", card.getStringExtra("name"));
        assertEquals("+12015550111", card.getStringExtra("number"));

        // Delete the selected row (both of Ann's calls), then all calls.
        row("Ann Lee (2) +12015550111").performLongClick();
        tab.findViewById(R.id.delete_call_logs).performClick();
        confirmDelete();
        MainLooper.runUntil("Ann's calls deleted", () -> !callLog().contains("+12015550111"));
        assertEquals(Arrays.asList("+12015550133", "+12015550144", "+12015550122"), callLog());
        // Deletion reaches the server asynchronously, so the test polls it.
        MainLooper.runUntil("Ann's calls deleted on the server", () -> !serverCallLog().contains("12015550111"));
        // Past history was asked for once, so the reloaded list may go on into it again.
        List<String> left = Arrays.asList("+12015550133", "+12015550144", "+12015550122");
        MainLooper.runUntil("the rows left", () -> rows().size() >= 3 && rows().subList(0, 3).equals(left));

        // A long click first, then the delete-all entry of the other button's menu; afterwards the
        // provider and the server are empty, and so is the list with its footer.
        row("+12015550122").performLongClick();
        choose(R.id.delete_all_call_logs, R.id.delete_all);
        confirmDelete();
        MainLooper.runUntil("all calls deleted", () -> callLog().isEmpty());
        MainLooper.runUntil("all calls deleted on the server", () -> serverCallLog().isEmpty());
        expectRows();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyView).getVisibility());
    }
}
