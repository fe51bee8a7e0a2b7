/*
 * Runs UploadService and CallLogSyncService as the app starts them, against FakeContacts, the
 * in-memory call log and the stub server. What the server learned is checked through another
 * user's look-ups, and what was stored is checked in the phonebook table as guid by look-up key.
 * The "sync" extra tells which kind of run each start asks for. runStarted checks it before
 * running the service: 1 from the consent dialog, 2 on later starts and deltas, 3 for keying older
 * rows. startedServices drains the shared queue, so each list only holds the starts made since the
 * previous read.
 */
package com.norlenia.services.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;

import com.norlenia.App;
import com.norlenia.ServerSetup;
import com.norlenia.model.UploadContactModel;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.phonebook.CallLogSyncDaoImpl;
import com.norlenia.storage.phonebook.PhoneBookDaoImpl;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phonebook upload the consent dialog starts, the delta after six hours and the call-log
 * name sync, with the device's contacts in FakeContacts and the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * A fresh stub server for each test, which tearDown stops.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        ServerSetup.registeredUser("+12015550100", "US");
        // The database stays open in SQLHelper from one test to the next.
        SQLHelper.getDatabase().delete("phonebook", null, null);
        // The call-log sync table is emptied too, so rows from earlier tests do not add to
        // fetchAll's count.
        SQLHelper.getDatabase().delete("clsync", null, null);
        // Contacts can be read by default; two tests take the permission back later.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void consentUploadsThePhonebookTheDeltaSendsTheChangesAndCallLogNamesFollow() throws Exception {
        // Name and number pairs. The test refers to the contacts by position, as lookup-1 to
        // lookup-3.
        FakeContacts.install("Ann Lee", "+12015550111", "Bob Ray", "+12015550122", "Cid Moe", "+12015550133");
        addCall("+12015550122", "Bob Ray");
        // One call from a number with no contact and no cached name; Dee is given this number
        // later.
        addCall("+12015550144", null);
        // A second user on the server, whose look-ups show what the phonebook upload sent.
        OtherUser bea = OtherUser.register(server, "12015550199", "Bea", "Fox", null);

        // Registration opens the home screen, which asks for consent; yes uploads the phonebook.
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class,
                IntentFactory.getAppMainScreenIntent(App.getInstance()).putExtra("IS_FROM_REGISTRATION", true))
                .setup().get();
        DialogFragment consent = (DialogFragment) home.getFragmentManager().findFragmentByTag("phonebook_upload_dialog");
        ((AlertDialog) consent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main looper finish, so the upload start is in the queue.
        ShadowLooper.idleMainLooper();
        // Exactly one UploadService start, with sync 1, which is the consent upload.
        runStarted(startedServices(), UploadService.class, 1);
        assertEquals("Ann", bea.lookUp("12015550111").get("firstName").getAsString());
        assertEquals("Cid", bea.lookUp("12015550133").get("firstName").getAsString());
        Map<String, Long> guids = storedGuids();
        // One stored row for each of the three contacts; their guids are compared after the delta.
        assertEquals(3, guids.size());

        // The next start from the launcher syncs the call log with the contacts; no upload is due.
        HellowPreferences.putInt("app_state", 3);
        List<Intent> started = openFromLauncher();
        // A sync value of 0 asserts that no upload was started, because the last update is recent.
        // The call-log sync still runs with sync 2.
        runStarted(started, UploadService.class, 0);
        runStarted(started, CallLogSyncService.class, 2);

        // Bob is renamed, Cid deleted, Dee added with the number that called; six hours pass.
        FakeContacts.change(2, "Bob Stone", "+12015550122");
        FakeContacts.change(3, null, null);
        FakeContacts.change(4, "Dee Roe", "+12015550144");
        // The last update is moved seven hours back, past the six-hour mark, so the next launch
        // starts a delta upload.
        HellowPreferences.putLong("lastpbupdate", System.currentTimeMillis() - 7 * 3600000L);
        started = openFromLauncher();
        runStarted(started, UploadService.class, 2);
        runStarted(started, CallLogSyncService.class, 2);

        assertEquals("Stone", bea.lookUp("12015550122").get("lastName").getAsString());
        assertEquals("Dee", bea.lookUp("12015550144").get("firstName").getAsString());
        Map<String, Long> after = storedGuids();
        // The TreeMap gives the keys in order. lookup-3 is gone with Cid, and lookup-4 is the new
        // contact Dee.
        assertEquals(Arrays.asList("lookup-1", "lookup-2", "lookup-4"), new ArrayList<>(after.keySet()));
        // The unchanged contact and the renamed one keep the guids from the first upload; only the
        // new contact gets a new row.
        assertEquals(guids.get("lookup-1"), after.get("lookup-1"));
        assertEquals(guids.get("lookup-2"), after.get("lookup-2"));
        // The newest call, with the highest _id, comes first. The unknown caller now carries Dee's
        // name, and Bob's cached name follows his rename.
        assertEquals(Arrays.asList("+12015550144 Dee Roe", "+12015550122 Bob Stone"), cachedNames());
    }

    @Test
    public void failedUploadLeavesTableAndLastUpdateForTheNextSync() throws Exception {
        FakeContacts.install("Ann Lee", "+12015550111");
        // With the server stopped before the run, the upload request must fail.
        server.stop();

        runUploadService(1);

        assertTrue(storedGuids().isEmpty());
        // After the failure the table is still empty and lastpbupdate reads -1, so no completed
        // upload is recorded.
        assertEquals(-1L, (long) HellowPreferences.getLong("lastpbupdate"));
    }

    @Test
    public void withoutContactsPermissionStoredContactsAreNotDeleted() throws Exception {
        FakeContacts.install("Ann Lee", "+12015550111");
        runUploadService(1);
        Map<String, Long> guids = storedGuids();
        // Without the permission the phone book reads as empty.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // An empty phone book, together with the missing permission, is what the delta run sees.
        FakeContacts.install();

        // The delta must not treat the unreadable phone book as "every contact deleted".
        runUploadService(2);

        assertEquals(guids, storedGuids());
    }

    @Test
    public void callLogSyncAfterTheContactsPermissionIsTakenBackKeepsTheSyncedContacts() throws Exception {
        FakeContacts.install("Ann Lee", "+12015550111", "Bob Ray", "+12015550122");
        runStarted(openFromLauncher(), CallLogSyncService.class, 2);
        assertEquals(2, new CallLogSyncDaoImpl().fetchAll().size());

        // The user takes the permission back; the device's contacts provider then refuses queries.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // Replaces the contacts provider with one whose queries throw, as the platform's does
        // without the permission.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new FakeContacts() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
            }
        });
        runStarted(openFromLauncher(), CallLogSyncService.class, 2);

        // A failing contacts query must leave both synced rows in place.
        assertEquals(2, new CallLogSyncDaoImpl().fetchAll().size());
    }

    @Test
    public void upgradeKeysRowsByContactIdAndNextDeltaDeletesRowsWhoseContactIsGone() throws Exception {
        FakeContacts.install("Ann Lee", "+12015550111");
        // rows stored before the table had look-up keys
        insertRowWithoutLookUpKey(1, 501L);
        // Luid 1 matches the one installed contact; luid 9 matches none.
        insertRowWithoutLookUpKey(9, 509L);

        // After the sync 3 run, the row with luid 1 is keyed lookup-1 and the orphan is keyed
        // removed_9. Both keep their guids, 501 and 509.
        runUploadService(3);

        Map<String, Long> keyed = new HashMap<>();
        keyed.put("lookup-1", 501L);
        keyed.put("removed_9", 509L);
        assertEquals(keyed, storedGuids());

        // The next delta deletes the removed_9 row and keeps the one whose contact exists.
        runUploadService(2);

        assertNull(storedGuids().get("removed_9"));
        assertTrue(storedGuids().containsKey("lookup-1"));
    }

    private static void addCall(String number, String cachedName) {
        // The call gets the current time as its date and no duration or "new" flag.
        CallLogQueryHandlerTest.addCall(number, System.currentTimeMillis(), null, CallLog.Calls.INCOMING_TYPE, cachedName, null);
    }

    /** The call log's rows as "number cached name", newest first. */
    private static List<String> cachedNames() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = App.getInstance().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME}, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    /** Opens the home screen from the launcher; returns the services started meanwhile. */
    private static List<Intent> openFromLauncher() {
        // Drains the earlier starts, so the list returned next only holds what opening from the
        // launcher started.
        startedServices();
        AppMainActivityTest.openFromLauncher();
        return startedServices();
    }

    /** The services started since the last call. */
    private static List<Intent> startedServices() {
        List<Intent> intents = new ArrayList<>();
        for (Intent started; (started = shadowOf(App.getInstance()).getNextStartedService()) != null; ) {
            intents.add(started);
        }
        return intents;
    }

    /** Runs the one service of this class among those started, after checking its sync type; sync 0: none started. */
    private static void runStarted(List<Intent> started, Class<? extends IntentService> serviceClass, int sync)
            throws Exception {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName())) {
                intents.add(intent);
            }
        }
        // Math.min turns sync 0 into "no start" and any positive sync into "exactly one start".
        // The class's simple name is the failure message.
        assertEquals(serviceClass.getSimpleName(), Math.min(sync, 1), intents.size());
        if (sync > 0) {
            // A missing extra reads as 0, which never equals an expected positive sync.
            assertEquals(sync, intents.get(0).getIntExtra("sync", 0));
            run(serviceClass, intents.get(0));
        }
    }

    private static void runUploadService(int syncType) throws Exception {
        // An explicit start with the given sync, bypassing the activity.
        run(UploadService.class, new Intent(App.getInstance(), UploadService.class).putExtra("sync", syncType));
    }

    /** Starts the service and waits until its worker thread has handled the intent. */
    private static void run(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass, intent);
        IntentService service = controller.create().get();
        controller.startCommand(0, 1);
        // Volley hands its replies over on the main looper, which the test thread runs.
        MainLooper.runUntil(serviceClass.getSimpleName(), () -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    private static void insertRowWithoutLookUpKey(int luid, long guid) {
        UploadContactModel row = new UploadContactModel();
        // Type 1, the same type that storedGuids reads back with fetchAll(1).
        row.setModelType(1);
        row.setLuid(luid);
        row.setGuid(guid);
        new PhoneBookDaoImpl().insert(row);
    }

    /** The phonebook table: guid by look-up key, in key order. */
    private static Map<String, Long> storedGuids() {
        Map<String, Long> guids = new TreeMap<>();
        // Rows that share a look-up key collapse into one entry; the last one read wins.
        for (UploadContactModel row : new PhoneBookDaoImpl().fetchAll(1)) {
            guids.put(row.getLookUpKey(), row.getGuid());
        }
        return guids;
    }
}
