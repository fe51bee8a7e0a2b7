/*
 * Defines the contract shared by the asynchronous and synchronous query handlers: query, update
 * and delete against a content Uri, plus two flags telling callers whether the instance is
 * asynchronous and has a listener.
 */
package com.norlenia.storage.queryhandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface IQueryHandler {
    public Cursor startQuery(int token, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy);

    public void startDataUpdate(int token, Object cookie, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public void startDataDelete(int token, Uri uri, String selection, String[] selectionArgs);


    boolean isASyncInstance();

    public boolean isListenerAvailable();
}
