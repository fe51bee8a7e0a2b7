package com.norlenia.storage.common;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * AsyncQueryHandler whose subclasses never see a null cursor: a query that gives null is answered
 * with an empty cursor over the requested columns. The cookie handed back is the caller's own.
 */
public abstract class NoNullCursorAsyncQueryHandler extends AsyncQueryHandler {

    public NoNullCursorAsyncQueryHandler(ContentResolver cr) {
        super(cr);
    }

    /**
     * The caller's cookie travels together with the projection, so an empty cursor with the same
     * columns can stand in for a null result.
     */
    @Override
    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String orderBy) {
        super.startQuery(token, new CookieWithProjection(cookie, projection), uri, projection, selection,
                selectionArgs, orderBy);
    }

    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        CookieWithProjection projectionCookie = (CookieWithProjection) cookie;
        if (cursor == null) {
            cursor = new MatrixCursor(projectionCookie.projection != null ? projectionCookie.projection : new String[0]);
        }
        onNotNullableQueryComplete(token, projectionCookie.originalCookie, cursor);
    }

    protected abstract void onNotNullableQueryComplete(int token, Object cookie, Cursor cursor);

    private static class CookieWithProjection {
        final Object originalCookie;
        final String[] projection;

        CookieWithProjection(Object cookie, String[] projection) {
            this.originalCookie = cookie;
            this.projection = projection;
        }
    }
}
