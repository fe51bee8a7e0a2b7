/*
 * Synchronous IQueryHandler that runs queries and deletes directly through the application's
 * content resolver on the calling thread; updates are not supported and there is no listener.
 */
package com.norlenia.storage.queryhandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norlenia.App;
import com.norlenia.logger.Logger;

public class QueryHandlerSync implements IQueryHandler{


    @Override
    public Cursor startQuery(int token, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String orderBy) {

        // Stays null if the resolver throws, so a null return means either the provider gave no
        // cursor or the query failed.
        Cursor query = null;
        Context context = App.getInstance().getApplicationContext();
        try {
            query = context.getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    @Override
    public void startDataUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every call throws here, so only the asynchronous handler can perform updates.
        throw new UnsupportedOperationException("Not supported with sync instans");
    }

    @Override
    public void startDataDelete(int token, Uri uri, String selection, String[] selectionArgs) {
        // Left at 0 when the delete throws, so the logged count cannot tell a failure from a
        // delete that matched no rows.
        int deleteRows = 0;
        Context context = App.getInstance().getApplicationContext();
        try {
            deleteRows = context.getContentResolver().delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("Delete Rows Count", "Deleted Rows" + deleteRows);
    }


    @Override
    public boolean isASyncInstance() {
        return false;
    }

    @Override
    public boolean isListenerAvailable() {
        return false;
    }
}
