/*
 * Checks the clear-call-log queue: rows come back in insertion order, a null JSON body is stored
 * and read back as null, and deleting one row by its _id leaves only the others.
 */
package com.norlenia.storage.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearCallLogDaoImplTest {

    @Test
    public void queuedRequestsComeBackInOrderUntilDeleted() {
        ClearCallLogDaoImpl dao = new ClearCallLogDaoImpl();
        dao.saveCallLogsToDB("{\"call_entry\":[]}", "/calllog/15550000/callentry");
        dao.saveCallLogsToDB(null, "/calllog/15550000/calltype/3");
        assertEquals(2, dao.getCallLogsCount());

        Cursor cursor = dao.fetchCallLogs();
        assertTrue(cursor.moveToFirst());
        // The first row's _id is kept so that the later delete removes exactly that row, and the
        // second row must then be the only one left.
        int firstId = cursor.getInt(cursor.getColumnIndex("_id"));
        assertEquals("{\"call_entry\":[]}", cursor.getString(cursor.getColumnIndex("delete_json_object")));
        assertTrue(cursor.moveToNext());
        assertNull(cursor.getString(cursor.getColumnIndex("delete_json_object")));
        assertEquals("/calllog/15550000/calltype/3", cursor.getString(cursor.getColumnIndex("delete_request_endpoint")));
        cursor.close();

        dao.deleteCallLogByID(firstId);
        assertEquals(1, dao.getCallLogsCount());
        cursor = dao.fetchCallLogs();
        assertTrue(cursor.moveToFirst());
        assertEquals("/calllog/15550000/calltype/3", cursor.getString(cursor.getColumnIndex("delete_request_endpoint")));
        // moveToNext failing proves that the remaining row is the only one left after the delete.
        assertFalse(cursor.moveToNext());
        cursor.close();
    }
}
