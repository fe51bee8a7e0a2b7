/*
 * Checks the call-log backup from start to end against a stub server. Four calls go into the
 * in-memory call log, and opening the home screen must start two BackupCallLogIntentService
 * intents. The first fills the local backup_call_logs table and the second carries the backup on.
 * Clears by number and by type then go through ClearCallLogRequestManager; the clear made offline
 * waits in clear_call_logs until a connectivity broadcast starts ClearCallLogIntentService. Last,
 * the local backup is wiped and loadCallLogs must bring back only the calls that were not cleared.
 * The helpers share the app's started-service queue, which each lookup drains.
 */
package com.norlenia.services.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;

import com.norlenia.App;
import com.norlenia.ServerSetup;
import com.norlenia.backup.calllog.BackupCallLogRequestManager;
import com.norlenia.backup.calllog.ClearCallLogRequestManager;
import com.norlenia.request.RequestListener;
import com.norlenia.services.clearcalllog.ClearCallLogIntentService;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.calllog.ClearCallLogDaoImpl;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupCallLogIntentServiceTest {

    /**
     * A fresh stub server for each test, which tearDown stops.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        ServerSetup.registeredUser("+12015550100", "US");
        // The database stays open from one test to the next.
        SQLHelper.getDatabase().delete("backup_call_logs", null, null);
        // Also emptied so that a clear queued by an earlier test cannot make getCallLogsCount
        // start above zero.
        SQLHelper.getDatabase().delete("clear_call_logs", null, null);
        // Puts the test's in-memory provider under the call-log authority, so addCall and the
        // app's own queries read the same table.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void addCall(String number, long date, int type) {
        // Missed calls get a duration of 0 and other calls 60; the cached name and "new" flag stay
        // empty. For example, the MISSED_TYPE call at now - 1h is stored with duration 0.
        CallLogQueryHandlerTest.addCall(number, date, type == CallLog.Calls.MISSED_TYPE ? 0 : 60, type, null, null);
    }

    /** Runs a service the app started and waits until it has stopped itself. */
    private static void run(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        // Builds the service around the intent the app started, so its extras reach
        // onHandleIntent.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass, intent);
        IntentService service = controller.create().get();
        // Flags 0 and start id 1. The IntentService handles the intent on its worker thread and
        // then stops itself, which is what the wait below polls for.
        controller.startCommand(0, 1);
        MainLooper.runUntil(serviceClass.getSimpleName(), () -> shadowOf(service).isStoppedBySelf());
        // Destroy only runs after the handling has finished, so the worker is not torn down while
        // it is still running.
        controller.destroy();
    }

    private static List<Intent> startedServices(Class<?> serviceClass) {
        List<Intent> intents = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the queue. Starts of other
        // services are dropped here, not put back.
        for (Intent started; (started = shadowOf(App.getInstance()).getNextStartedService()) != null; ) {
            // Intents without a component, which are implicit, are skipped.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(serviceClass.getName())) {
                intents.add(started);
            }
        }
        return intents;
    }

    private static long backupRows() {
        return DatabaseUtils.queryNumEntries(SQLHelper.getDatabase(), "backup_call_logs");
    }

    private static void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every reported network gets the same state, so whichever one the app checks gives the
        // same answer.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    @Test
    public void callsAreBackedUpClearedHereAndOnTheServerAndComeBackFromIt() throws Exception {
        // The calls are 4, 3, 2 and 1 hours old, so the missed call to +12015550144 is the newest.
        long now = System.currentTimeMillis();
        addCall("+12015550111", now - 4 * 3600000L, CallLog.Calls.INCOMING_TYPE);
        addCall("+12015550122", now - 3 * 3600000L, CallLog.Calls.OUTGOING_TYPE);
        addCall("+12015550133", now - 2 * 3600000L, CallLog.Calls.INCOMING_TYPE);
        addCall("+12015550144", now - 3600000L, CallLog.Calls.MISSED_TYPE);

        // The home screen's call log tab, with backup on, backs the calls up here, then to the server.
        AppMainActivityTest.openFromLauncher();
        List<Intent> backups = startedServices(BackupCallLogIntentService.class);
        // Only the first run's effect is checked: after it, all four calls are in the local table.
        assertEquals(2, backups.size());
        run(BackupCallLogIntentService.class, backups.get(0));
        assertEquals(4, backupRows());
        run(BackupCallLogIntentService.class, backups.get(1));

        // Clearing a number's history (the contact card) clears it on the server as well.
        final int[] answers = new int[1];
        RequestListener<Integer> cleared = new RequestListener<Integer>() {
            @Override
            public void onRequestComplete(Object result) {
                answers[0]++;
            }

            @Override
            public void onResponseError(Object error) {
                answers[0]++;
            }
        };
        // Only the incoming call from +12015550111 matches, so the local backup drops from 4 rows
        // to 3.
        new ClearCallLogRequestManager().clearCallLogs(-1, "+12015550111", null, cleared);
        MainLooper.runUntil("the clear here and on the server", () -> answers[0] == 1);
        assertEquals(3, backupRows());

        // Offline, clearing the outgoing calls waits in the queue until the network is back.
        setNetwork(NetworkInfo.State.DISCONNECTED);
        new ClearCallLogRequestManager().clearCallLogs(CallLog.Calls.OUTGOING_TYPE, null, null, cleared);
        // With no network the clear is only stored in clear_call_logs; the wait ends when that one
        // row appears.
        MainLooper.runUntil("the queued clear", () -> new ClearCallLogDaoImpl().getCallLogsCount() == 1);
        setNetwork(NetworkInfo.State.CONNECTED);
        // Network back: the connectivity broadcast is what must start the replay service.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A condition that is already true only gives the main looper a turn to deliver the
        // broadcast before the started services are read.
        MainLooper.runUntil("the network change", () -> true);
        List<Intent> replays = startedServices(ClearCallLogIntentService.class);
        assertEquals(1, replays.size());
        run(ClearCallLogIntentService.class, replays.get(0));
        // Replaying the queued clear must leave clear_call_logs empty.
        MainLooper.runUntil("the replayed clear", () -> new ClearCallLogDaoImpl().getCallLogsCount() == 0);

        // On a new install the past history comes from the server: the two calls not cleared.
        SQLHelper.getDatabase().delete("backup_call_logs", null, null);
        final List<String> pages = new ArrayList<>();
        // The cutoff is 30 minutes ago, and all four calls are older than that. Of them,
        // +12015550111 was cleared by number and +12015550122 by the outgoing type.
        new BackupCallLogRequestManager().loadCallLogs(-1, now - 30 * 60000L, null, new RequestListener<Cursor>() {
            @Override
            public void onRequestComplete(Object result) {
                Cursor page = (Cursor) result;
                StringBuilder numbers = new StringBuilder();
                while (page.moveToNext()) {
                    numbers.append(page.getString(page.getColumnIndex("number"))).append(' ');
                }
                pages.add(numbers.toString().trim());
            }

            @Override
            public void onResponseError(Object error) {
                pages.add("error");
            }
        });
        // Waits for both pages and for the server's two calls to be written back into the local
        // table.
        MainLooper.runUntil("the server's page", () -> pages.size() == 2 && backupRows() == 2);
        // The first page delivered is empty; the second holds the server's calls, newest first.
        assertEquals("", pages.get(0));
        assertEquals("12015550144 12015550133", pages.get(1));
    }
}
