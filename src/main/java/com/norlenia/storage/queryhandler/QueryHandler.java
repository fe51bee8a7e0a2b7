/*
 * Runs content-resolver operations on a background worker and hands the newest query result cursor
 * to a QueryListener on the thread the handler was created on. Each fetch takes a fresh id from
 * newFetchRequest and passes it as the cookie; when a call-log or contacts query completes, a
 * cursor whose cookie no longer matches the newest id is closed and dropped. The worker handler
 * catches and logs exceptions, so a failing operation produces no completion callback instead of
 * ending the worker thread. Queries with these two tokens must carry an Integer cookie, or the
 * cast on completion fails.
 */
package com.norlenia.storage.queryhandler;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.storage.common.NoNullCursorAsyncQueryHandler;

public abstract class QueryHandler extends NoNullCursorAsyncQueryHandler {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final int QUERY_CALLLOG_TOKEN = 54;
    public static final int QUERY_CONTACTS_TOKEN = 55;


    /**
     * Id of the newest fetch; newFetchRequest increments it and each completed query's cookie is
     * compared against it.
     */
    protected int mCallsRequestId;
    /**
     * Holds an accepted cursor only until it is handed on, so newFetchRequest can close one that
     * was never delivered.
     */
    protected Cursor mDataCursor;

    public QueryListener mListener;

    public QueryHandler(QueryListener listener) {
        super(App.getInstance().getApplicationContext().getContentResolver());
        mListener = listener;
    }

    /**
     * AsyncQueryHandler builds its worker through this hook; returning the catching subclass keeps
     * one failing database operation from stopping the shared background thread.
     */
    @Override
    protected Handler createHandler(Looper looper) {
        return new CatchingWorkerHandler(looper);
    }

    @Override
    protected void onNotNullableQueryComplete(int token, Object cookie, Cursor cursor) {
        switch (token) {
            case QUERY_CALLLOG_TOKEN:
            case QUERY_CONTACTS_TOKEN:

                // Ignore results of superseded fetch requests
                if ((Integer) cookie != mCallsRequestId) {
                    // Example: a query started with id 1 is still running when a second fetch
                    // raises the id to 2; when the first finishes, its cookie 1 no longer matches,
                    // so its cursor is closed here.
                    closeCursorQuietly(cursor);
                    return;
                }

                closeCursorQuietly(mDataCursor);
                mDataCursor = cursor;

                if (mDataCursor != null) {
                    notifyToListener(mDataCursor);
                    // Cleared so a later newFetchRequest does not close the cursor now passed to
                    // the listener.
                    mDataCursor = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * With no listener the cursor is closed at once so it is not left open.
     */
    protected void notifyToListener(Cursor callsCursor) {
        if (mListener != null) {
            mListener.onDataFetched(callsCursor);
        } else {
            closeCursorQuietly(callsCursor);
        }
    }

    /**
     * cancelOperation only removes operations still waiting for the worker; one already running
     * still completes, which is why completion also checks the request id.
     */
    protected void cancelFetch(int token) {
        cancelOperation(token);
    }

    /**
     * Synchronized so concurrent callers each get a distinct id.
     */
    protected synchronized int newFetchRequest() {
        closeCursorQuietly(mDataCursor);
        mDataCursor = null;
        return ++mCallsRequestId;
    }

    public void closeCursorQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public interface QueryListener {
        void onDataFetched(Cursor callsCursor);
    }

    protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {

        public CatchingWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * The base method posts its reply only after the operation finishes, so an operation that
         * throws is logged here and never reaches the completion callback.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
            } catch (SQLiteDiskIOException e) {
                Logger.error("Exception on background worker thread" + e.getMessage());
                e.printStackTrace();
            } catch (SQLiteFullException e) {
                Logger.error("Exception on background worker thread" + e.getMessage());
                e.printStackTrace();
            } catch (SQLiteDatabaseCorruptException e) {
                Logger.error("Exception on background worker thread" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error("Exception on background worker thread" + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
