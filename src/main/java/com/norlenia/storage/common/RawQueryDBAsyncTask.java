/*
 * Runs a raw SQL query with its selection arguments on a background thread through AsyncTask and
 * hands the resulting Cursor to a QueryDBTaskListener on the main thread. Once delivered, the
 * listener owns the cursor and must close it.
 */
package com.norlenia.storage.common;

import android.database.Cursor;
import android.os.AsyncTask;

import com.norlenia.logger.Logger;
import com.norlenia.storage.SQLHelper;

/**
 * RawQuery DB asynctask
 */
public class RawQueryDBAsyncTask extends AsyncTask<Void, Void, Cursor> {

    private String rawQuery;
    private String[] selectionArgs;
    private QueryDBTaskListener listener;

    public RawQueryDBAsyncTask(String query, String[] selectionArgs, QueryDBTaskListener listener) {
        this.rawQuery = query;
        this.selectionArgs = selectionArgs;
        this.listener = listener;
    }

    @Override
    protected Cursor doInBackground(final Void... params) {
        return SQLHelper.getDatabase().rawQuery(this.rawQuery, this.selectionArgs);
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        // With no listener, nobody else holds the cursor, so it is closed here to release its
        // resources.
        if (this.listener != null) {
            this.listener.onDataReceived(cursor);
        } else {
            Logger.info("QueryDBAsyncTask listener is NULL");
            cursor.close();
        }
    }
}
