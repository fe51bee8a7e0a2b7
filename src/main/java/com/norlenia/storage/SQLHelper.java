/*
 * Caches one writable database in a static field and gets a fresh one from DatabaseHelper whenever
 * the cached one is unset or closed.
 */
package com.norlenia.storage;

import android.database.sqlite.SQLiteDatabase;

import com.norlenia.App;

public class SQLHelper {
    private static SQLiteDatabase _database;

    public static SQLiteDatabase getDatabase() {
        if (_database == null || _database.isOpen() == false) {
            _database = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();
        }
        return _database;
    }
}
