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

    /**
     * The result is handed on in a later message of this handler, never inside startQuery (as
     * AsyncQueryHandler does on a device; Robolectric's shadow completes within startQuery).
     */
    @Override
    protected final void onQueryComplete(final int token, Object cookie, Cursor cursor) {
        final CookieWithProjection projectionCookie = (CookieWithProjection) cookie;
        final Cursor result = cursor != null ? cursor
                : new MatrixCursor(projectionCookie.projection != null ? projectionCookie.projection : new String[0]);
        post(new Runnable() {
            @Override
            public void run() {
                onNotNullableQueryComplete(token, projectionCookie.originalCookie, result);
            }
        });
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
