package com.norlenia.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's contacts for UI tests: phone rows (Phone.CONTENT_URI, filtered by the "LIKE ?"
 * arguments and sorted by name) and number lookups (PhoneLookup.CONTENT_FILTER_URI/{number}).
 */
public class FakeContacts extends ContentProvider {

    private static final List<String[]> ROWS = new ArrayList<>();

    /** Installs the provider with these contacts: name, number, name, number, ... */
    public static void install(String... nameAndNumber) {
        ROWS.clear();
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            ROWS.add(new String[]{String.valueOf(i / 2 + 1), nameAndNumber[i], nameAndNumber[i + 1]});
        }
        Collections.sort(ROWS, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "data1"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String path = uri.toString();
        boolean lookup = path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        if (!lookup && !path.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            return cursor;
        }
        for (String[] row : ROWS) {
            if (lookup && !digits(row[2]).endsWith(lastDigits(uri.getLastPathSegment()))) {
                continue;
            }
            if (!lookup && selectionArgs != null && selectionArgs.length > 0) {
                String part = selectionArgs[0].replace("%", "").toLowerCase(Locale.ROOT);
                if (!row[1].toLowerCase(Locale.ROOT).contains(part) && !row[2].contains(part)) {
                    continue;
                }
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(row, columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object value(String[] row, String column) {
        switch (column) {
            case "_id":
            case "contact_id":
                return Long.parseLong(row[0]);
            case "display_name":
                return row[1];
            case "data1":
            case "number":
                return row[2];
            case "lookup":
                return "lookup-" + row[0];
            case "has_phone_number":
            case "type":
                return 1;
            default:
                return 0;
        }
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    /** The national part of a number: its last ten digits. */
    private static String lastDigits(String number) {
        String digits = digits(number);
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
