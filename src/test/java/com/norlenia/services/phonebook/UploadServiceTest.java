package com.norlenia.services.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.norlenia.App;
import com.norlenia.model.UploadContactModel;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.phonebook.PhoneBookDaoImpl;
import com.norlenia.ui.MainLooper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs UploadService as Android starts it, against contacts in a phone book provider and a small
 * HTTP server that answers the phonebook PUT with a guid (1000 + luid) for each add and edit.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /** Phone book rows: contact id, display name, number, look-up key. */
    static final List<Object[]> PHONE_BOOK = new ArrayList<>();

    private HttpServer server;
    private final List<JSONObject> uploads = new ArrayList<>();
    private int replyStatus = 200;

    @Before
    public void setUp() throws Exception {
        PHONE_BOOK.clear();
        // The database stays open in SQLHelper from one test to the next.
        SQLHelper.getDatabase().delete("phonebook", null, null);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            try {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                synchronized (uploads) {
                    uploads.add(body.put("method", exchange.getRequestMethod())
                            .put("path", exchange.getRequestURI().getPath()));
                }
                JSONArray entries = new JSONArray();
                JSONArray contacts = body.getJSONArray("contact_entry");
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    if (contact.getInt("deltaType") != 3) {
                        entries.put(new JSONObject().put("luid", contact.getInt("luid"))
                                .put("guid", 1000 + contact.getInt("luid")));
                    }
                }
                reply = new JSONObject().put("contact_entry", entries).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                reply = new byte[0];
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(replyStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();

        App app = App.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sp_host_custom_base", "http://" + server.getAddress().getAddress().getHostAddress()
                        + ":" + server.getAddress().getPort()).commit();
        app.setHostID(4);
        User.getInstance().setPhoneNumber("+15550100");
        User.getInstance().setToken("token");
        AppPreferences.putInt("sp_app_auth_type", 2);
        AppPreferences.putLong("sp_app_holaa_token_expires_in", Long.MAX_VALUE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstUploadAddsAllAndDeltaSendsOnlyAddsEditsAndDeletes() throws Exception {
        PHONE_BOOK.add(new Object[]{1, "Ann Lee", "+15550101", "k1"});
        PHONE_BOOK.add(new Object[]{2, "Bob Ray", "+15550102", "k2"});
        PHONE_BOOK.add(new Object[]{3, "Cid Moe", "+15550103", "k3"});

        runUploadService(1);

        JSONObject first = uploads.get(0);
        assertEquals("PUT", first.getString("method"));
        assertEquals("/users/15550100/phonebook", first.getString("path"));
        Map<Integer, JSONObject> sent = byLuid(first);
        assertEquals(3, sent.size());
        assertEquals(1, sent.get(1).getInt("deltaType"));
        assertEquals(guidsByLookUpKey("k1", 1001L, "k2", 1002L, "k3", 1003L), storedGuids());
        assertTrue(HellowPreferences.getLong("lastpbupdate") > 0);

        // Bob's number changes, Cid is deleted and Dee is new; Ann stays as she was.
        PHONE_BOOK.set(1, new Object[]{2, "Bob Ray", "+15550112", "k2"});
        PHONE_BOOK.remove(2);
        PHONE_BOOK.add(new Object[]{4, "Dee Roe", "+15550104", "k4"});
        HellowPreferences.putLong("lastpbupdate", 0L);

        runUploadService(2);

        sent = byLuid(uploads.get(1));
        assertEquals(3, sent.size());
        assertEquals(2, sent.get(2).getInt("deltaType"));
        assertEquals(1002L, sent.get(2).getLong("guid"));
        assertEquals(3, sent.get(3).getInt("deltaType"));
        assertEquals(1003L, sent.get(3).getLong("guid"));
        assertEquals(1, sent.get(4).getInt("deltaType"));
        assertEquals(guidsByLookUpKey("k1", 1001L, "k2", 1002L, "k4", 1004L), storedGuids());
        assertTrue(HellowPreferences.getLong("lastpbupdate") > 0);
    }

    @Test
    public void failedUploadLeavesTableAndLastUpdateForTheNextSync() throws Exception {
        PHONE_BOOK.add(new Object[]{1, "Ann Lee", "+15550101", "k1"});
        replyStatus = 500;

        runUploadService(1);

        assertEquals(1, uploads.size());
        assertTrue(storedGuids().isEmpty());
        assertEquals(-1L, (long) HellowPreferences.getLong("lastpbupdate"));
    }

    @Test
    public void withoutContactsPermissionStoredContactsAreNotDeleted() throws Exception {
        PHONE_BOOK.add(new Object[]{1, "Ann Lee", "+15550101", "k1"});
        runUploadService(1);
        // Without the permission the phone book reads as empty.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        PHONE_BOOK.clear();

        runUploadService(2);

        assertEquals(1, uploads.size());
        assertEquals(guidsByLookUpKey("k1", 1001L), storedGuids());
    }

    @Test
    public void upgradeKeysRowsByContactIdAndNextDeltaDeletesRowsWhoseContactIsGone() throws Exception {
        PHONE_BOOK.add(new Object[]{1, "Ann Lee", "+15550101", "k1"});
        // rows stored before the table had look-up keys
        insertRowWithoutLookUpKey(1, 501L);
        insertRowWithoutLookUpKey(9, 509L);

        runUploadService(3);

        assertTrue(uploads.isEmpty());
        assertEquals(guidsByLookUpKey("k1", 501L, "removed_9", 509L), storedGuids());

        runUploadService(2);

        Map<Integer, JSONObject> sent = byLuid(uploads.get(0));
        assertEquals(3, sent.get(9).getInt("deltaType"));
        assertEquals(509L, sent.get(9).getLong("guid"));
        assertNull(storedGuids().get("removed_9"));
    }

    /** Starts the service and waits until its worker thread has handled the intent. */
    private void runUploadService(int syncType) throws Exception {
        Intent intent = new Intent(App.getInstance(), UploadService.class).putExtra("sync", syncType);
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class, intent);
        UploadService service = controller.create().get();
        controller.startCommand(0, 1);
        // Volley hands its replies over on the main looper, which the test thread runs.
        MainLooper.runUntil("UploadService to finish", () -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    private static void insertRowWithoutLookUpKey(int luid, long guid) {
        UploadContactModel row = new UploadContactModel();
        row.setModelType(1);
        row.setLuid(luid);
        row.setGuid(guid);
        new PhoneBookDaoImpl().insert(row);
    }

    private static Map<String, Long> storedGuids() {
        Map<String, Long> guids = new HashMap<>();
        for (UploadContactModel row : new PhoneBookDaoImpl().fetchAll(1)) {
            guids.put(row.getLookUpKey(), row.getGuid());
        }
        return guids;
    }

    private static Map<String, Long> guidsByLookUpKey(Object... keysAndGuids) {
        Map<String, Long> guids = new HashMap<>();
        for (int i = 0; i < keysAndGuids.length; i += 2) {
            guids.put((String) keysAndGuids[i], (Long) keysAndGuids[i + 1]);
        }
        return guids;
    }

    private static Map<Integer, JSONObject> byLuid(JSONObject upload) throws Exception {
        Map<Integer, JSONObject> contacts = new HashMap<>();
        JSONArray array = upload.getJSONArray("contact_entry");
        for (int i = 0; i < array.length(); i++) {
            contacts.put(array.getJSONObject(i).getInt("luid"), array.getJSONObject(i));
        }
        return contacts;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The phone book: phone rows from PHONE_BOOK, no e-mail rows. */
    public static class PhoneBookProvider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"data1"});
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                return cursor;
            }
            for (Object[] contact : PHONE_BOOK) {
                Map<String, Object> row = new HashMap<>();
                row.put("contact_id", contact[0]);
                row.put("display_name", contact[1]);
                row.put("data1", contact[2]);
                row.put("lookup", contact[3]);
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
