/*
 * Asynchronous IQueryHandler that forwards each call to the AsyncQueryHandler start methods
 * inherited through QueryHandler, so results come back through callbacks rather than return
 * values.
 */
package com.norlenia.storage.queryhandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class QueryHandlerAsync extends QueryHandler implements IQueryHandler {
    public QueryHandlerAsync(QueryListener listener) {
        super(listener);
    }

    @Override
    public Cursor startQuery(int token, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String orderBy) {
        // Cancelling pending work for the token and taking a new request id means only this latest
        // query's cursor reaches the listener; the id travels as the cookie.
        this.cancelFetch(token);
        final int thisQueryRequestId = this.newFetchRequest();
        this.startQuery(token, thisQueryRequestId, uri, projection,
                selection, selectionArgs, orderBy);
        // The cursor arrives later through the listener, so this always returns null.
        return null;
    }

    @Override
    public void startDataUpdate(int token, Object cookie, Uri uri,
                                ContentValues values, String selection, String[] selectionArgs) {
        this.startUpdate(token, cookie, uri, values, selection, selectionArgs);
    }

    @Override
    public boolean isListenerAvailable() {
        return mListener != null;
    }

    @Override
    public void startDataDelete(int token, Uri uri, String selection, String[] selectionArgs) {
        this.startDelete(token, null, uri, selection, selectionArgs);
    }

    @Override
    public boolean isASyncInstance() {
        return true;
    }
}
