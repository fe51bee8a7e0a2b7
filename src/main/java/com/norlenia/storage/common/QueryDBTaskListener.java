package com.norlenia.storage.common;

import android.database.Cursor;

/**
 * QueryTaskListener Interface.
 */
public interface QueryDBTaskListener {
    /**
     * Gives a call back to caller when the asynchronous query is completed.
     *
     * @param objects result cursor
     */
    void onDataReceived(Cursor objects);
}
