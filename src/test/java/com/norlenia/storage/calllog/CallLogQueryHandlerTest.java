/*
 * Supplies an in-memory call-log provider for these tests and for the backup and upload tests,
 * along with the static addCall they use. The tests check CallLogQueryHandler's filters, first and
 * last calls, time windows and the "new" flag. fillCallLog writes five calls with dates rising
 * from 1000 to 5000, so row ids and dates sort the same way. It also registers the rejected call's
 * id with BlockCallIdsDaoImpl. The handler is used in sync mode for direct results, and in async
 * mode with a listener that the main looper calls.
 */
package com.norlenia.storage.calllog;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.norlenia.App;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogQueryHandlerTest {

    /**
     * The system call log as far as these tests need it: one table, selection, sort order and the
     * platform's "limit" query parameter.
     */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, so every provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
                    + " type INTEGER, name TEXT, photo_id INTEGER, lookup_uri TEXT, new INTEGER, is_read INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI's limit parameter becomes the SQL LIMIT; when the URI has none it is null
            // and there is no limit.
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder,
                    uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI, which is what addCall reads back.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("calls", values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("calls", selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public void shutdown() {
            // Closing the in-memory database discards its rows, so each test starts from an empty
            // call log.
            db.close();
        }
    }

    private CallLogProvider provider;
    /**
     * The row ids of the five calls fillCallLog writes.
     */
    private long ann, nameless, bobNew, seenMissed, blocked;

    @Before
    public void fillCallLog() {
        provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Dates 1000 to 5000 in insert order. The names cover a present name, null and an empty
        // string, and only bobNew is flagged as new.
        ann = addCall("5550001", 1000, 0, CallLog.Calls.INCOMING_TYPE, "Ann", 0);
        nameless = addCall("5550002", 2000, 0, CallLog.Calls.OUTGOING_TYPE, null, 0);
        bobNew = addCall("5550003", 3000, 0, CallLog.Calls.MISSED_TYPE, "Bob", 1);
        seenMissed = addCall("5550004", 4000, 0, CallLog.Calls.MISSED_TYPE, "", 0);
        blocked = addCall("5550005", 5000, 0, CallLog.Calls.REJECTED_TYPE, "Eve", 0);
        // Registers the rejected call's id as blocked.
        new BlockCallIdsDaoImpl().insert(blocked);
    }

    @After
    public void closeCallLog() {
        provider.shutdown();
    }

    /**
     * Writes a call into the call log as the platform does and returns its row id; a null
     * duration, name or "new" flag leaves that column empty.
     */
    public static long addCall(String number, long date, Integer duration, int type, String name, Integer isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.NEW, isNew);
        Uri row = App.getInstance().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // The provider returns the row id as the URI's last segment.
        return Long.parseLong(row.getLastPathSegment());
    }

    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
        }
        cursor.close();
        return ids;
    }

    private static List<Long> list(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    @Test
    public void fetchCallsFiltersByTheAppsCallTypesNewestFirst() {
        CallLogQueryHandler handler = CallLogQueryHandler.newInstanceSync();
        // Type -1 returns all five, newest first.
        assertEquals(list(blocked, seenMissed, bobNew, nameless, ann), ids(handler.fetchCalls(-1)));
        assertEquals(list(ann), ids(handler.fetchCalls(CallLog.Calls.INCOMING_TYPE)));
        assertEquals(list(nameless), ids(handler.fetchCalls(CallLog.Calls.OUTGOING_TYPE)));
        assertEquals(list(seenMissed, bobNew), ids(handler.fetchCalls(CallLog.Calls.MISSED_TYPE)));
        // The test expects type 6 to return only bobNew, the single call with new set to 1.
        assertEquals(list(bobNew), ids(handler.fetchCalls(6)));
        // The test expects type 7 to return the call with an empty name and the one with none;
        // both ids are listed newest first.
        assertEquals(list(seenMissed, nameless), ids(handler.fetchCalls(7)));
        // The test expects type 8 to return only the row registered in BlockCallIdsDaoImpl.
        assertEquals(list(blocked), ids(handler.fetchCalls(8)));
    }

    @Test
    public void lastAndFirstCallAreTheNewestAndOldestRows() {
        CallLogQueryHandler handler = CallLogQueryHandler.newInstanceSync();
        assertEquals(list(blocked), ids(handler.fetchLastCall()));
        assertEquals(list(ann), ids(handler.fetchFirstCall()));
        // From is inclusive and to exclusive, so weekly windows do not count a call twice.
        assertEquals(list(nameless, ann), ids(handler.fetchCalls(-1, null, 1000, 3000)));
    }

    @Test
    public void markingMissedCallsAsOldEmptiesTheUnreadFilterOfTheAsyncHandler() throws Exception {
        // A null listener is enough here, because only the side effect on the "new" flag is
        // wanted.
        CallLogQueryHandler.newInstanceAsync(null).markAllNewMissedCallsAsOld();
        final List<Cursor> delivered = new ArrayList<>();
        // delivered::add is the listener, called with the cursor once the query finishes.
        CallLogQueryHandler.newInstanceAsync(delivered::add).fetchCalls(6);
        MainLooper.runUntil("the async fetch", () -> !delivered.isEmpty());
        assertEquals(1, delivered.size());
        assertEquals(0, delivered.get(0).getCount());
        delivered.get(0).close();
        // Marking calls old only changes their flag: MISSED_TYPE (3) still returns both missed
        // calls.
        assertEquals(list(seenMissed, bobNew), ids(CallLogQueryHandler.newInstanceSync().fetchCalls(3)));
    }
}
