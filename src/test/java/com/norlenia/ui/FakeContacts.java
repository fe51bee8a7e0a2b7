/*
 * Fakes the contacts provider with two static tables shared by every query: ROWS holds id, name
 * and number triples kept sorted by name ignoring case, and PHOTOS maps a raw contact id to its
 * photo bytes. install resets both tables and registers the provider under the contacts authority,
 * so it must run before the code under test reads contacts; change edits ROWS afterwards without
 * registering again. query sends photo and raw contact URIs to photoRows and builds phone and
 * lookup rows from ROWS, mapping each requested column through value. insert and update write
 * PHOTOS, which photoRows reads back.
 */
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's contacts for UI tests: phone rows (Phone.CONTENT_URI, filtered by the "LIKE ?"
 * arguments and sorted by name), number lookups (PhoneLookup.CONTENT_FILTER_URI/{number}), and
 * photos (one raw contact per contact, same id: photo rows written to Data.CONTENT_URI, read back
 * through Contacts.openContactPhotoInputStream).
 */
public class FakeContacts extends ContentProvider {

    /**
     * Each row is {id, name, number}; ids are 1-based positions of install's argument pairs and
     * survive sorting and change.
     */
    private static final List<String[]> ROWS = new ArrayList<>();
    private static final Map<String, byte[]> PHOTOS = new HashMap<>();

    /** Installs the provider with these contacts: name, number, name, number, ... */
    public static void install(String... nameAndNumber) {
        ROWS.clear();
        PHOTOS.clear();
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            // Arguments come in pairs, and i/2+1 gives ids in argument order:
            // install("Bob","1","Al","2") gives Bob id 1 and Al id 2, and the sort then puts Al
            // first.
            ROWS.add(new String[]{String.valueOf(i / 2 + 1), nameAndNumber[i], nameAndNumber[i + 1]});
        }
        Collections.sort(ROWS, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /** The user edits contact {@code id} (1 = the first installed): new name and number, or deleted when name is null. */
    public static void change(int id, String name, String number) {
        // Removing and then re-adding keeps the id and leaves no duplicate row; a null name only
        // removes, and any photo stored for the id stays in PHOTOS.
        ROWS.removeIf(row -> row[0].equals(String.valueOf(id)));
        if (name != null) {
            ROWS.add(new String[]{String.valueOf(id), name, number});
        }
        Collections.sort(ROWS, (a, b) -> a[1].compareToIgnoreCase(b[1]));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a projection the cursor still gets id, name and number columns.
        String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "data1"};
        String path = uri.toString();
        // Raw contacts, the Data table itself and Contacts/{id}/photo all go to photoRows; &&
        // binds tighter than ||, so the /photo suffix applies only to the Contacts prefix.
        if (path.startsWith(ContactsContract.RawContacts.CONTENT_URI.toString())
                || path.equals(ContactsContract.Data.CONTENT_URI.toString())
                || path.startsWith(ContactsContract.Contacts.CONTENT_URI.toString()) && path.endsWith("/photo")) {
            return photoRows(uri, columns, selectionArgs);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean lookup = path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        // Any other URI gets an empty cursor with the requested columns rather than null.
        if (!lookup && !path.startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            return cursor;
        }
        for (String[] row : ROWS) {
            // A lookup matches on the last ten digits of the requested number: +1 201 555 0123
            // becomes 2015550123, which matches a stored 2015550123 or +12015550123.
            if (lookup && !digits(row[2]).endsWith(lastDigits(uri.getLastPathSegment()))) {
                continue;
            }
            // Only the first selection argument is used, with % stripped and case folded; names
            // match ignoring case and numbers by plain substring.
            if (!lookup && selection != null && selection.contains("LIKE") && selectionArgs != null && selectionArgs.length > 0) {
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

    /** The raw contact of a contact (its _id), its photo row, or the photo of Contacts/{id}/photo. */
    private static Cursor photoRows(Uri uri, String[] columns, String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean contactPhoto = uri.getPath().endsWith("/photo");
        // For Contacts/{id}/photo the id is the second path segment; for every other URI it is the
        // first selection argument.
        String id = contactPhoto ? uri.getPathSegments().get(1) : selectionArgs[0];
        boolean rawContact = uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString());
        // Raw contact queries match any id in ROWS, while Data and photo queries match only ids
        // with a stored photo; every column gets the id except the photo column, which gets the
        // bytes.
        if (rawContact ? known(id) : PHOTOS.containsKey(id)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = columns[i].equals(ContactsContract.CommonDataKinds.Photo.PHOTO) ? PHOTOS.get(id) : id;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean known(String contactId) {
        for (String[] row : ROWS) {
            if (row[0].equals(contactId)) {
                return true;
            }
        }
        return false;
    }

    private static Object value(String[] row, String column) {
        switch (column) {
            case "_id":
            case "contact_id":
                // Ids are returned as long, has_phone_number and type as 1, and any other column
                // as 0.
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
        // For example 12015550123 has 11 digits and becomes 2015550123; numbers of ten digits or
        // fewer stay unchanged.
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only photo rows inserted into Data are stored; the returned URI ends with the raw
        // contact id, and every other insert returns null.
        if (uri.equals(ContactsContract.Data.CONTENT_URI)
                && ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
            String rawContactId = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
            PHOTOS.put(rawContactId, values.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
            return Uri.withAppendedPath(uri, rawContactId);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An update replaces a photo only if one was inserted earlier for the id in the first
        // selection argument, and then reports one row changed.
        if (uri.equals(ContactsContract.Data.CONTENT_URI) && PHOTOS.containsKey(selectionArgs[0])) {
            PHOTOS.put(selectionArgs[0], values.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
            return 1;
        }
        return 0;
    }
}
