/*
 * Collects the ContactsContract URIs, column projections, column names and sort-order strings used
 * to query the device's contacts provider. All projections and URIs refer to platform constants,
 * so the column names come from the Android contacts contract.
 */
package com.norlenia.storage.phonebook;

import android.net.Uri;
import android.provider.ContactsContract;

public class PhonebookQuery {
    /**
     * Each row is one phone-number data row, so a contact with two numbers yields two rows with
     * the same CONTACT_ID.
     */
    public static final String[] UPLOAD_PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,};
    public static final String[] SEARCH_PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED};
    /**
     * For photo data rows, DATA15 holds the photo bytes.
     */
    public static final String[] THUMBNAIL_PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Data.DATA15};
    public static final Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    public static final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    /**
     * PhoneLookup's filter URI expects the phone number appended as a path segment before
     * querying.
     */
    public static final Uri SEARCH_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
    /**
     * LOOKUP_KEY supplies the value PhoneBookDaoImpl stores in its look_up_key column.
     */
    public static final String[] PHONEBOOK_PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,};
    public static final String[] NAME_SEARCH_PROJECTION = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.LAST_TIME_CONTACTED};
    public static final String _ID = ContactsContract.CommonDataKinds.Phone._ID;
    public static final String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    public static final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    public static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    public static final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    public static final String ADDRESS = ContactsContract.CommonDataKinds.Email.ADDRESS;
    public static final String PHOTO_ID = ContactsContract.CommonDataKinds.Phone.PHOTO_ID;

    public static final String LAST_TIME_CONTACTED = ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED;
    public static final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    /**
     * These sort strings are not final, so a reassignment changes every later query that reads
     * them.
     */
    public static String SORT_ORDER = CONTACT_ID;
    /**
     * Gives "display_name COLLATE LOCALIZED ASC", which sorts names by the device's current
     * locale.
     */
    public static String DISPLAY_SORT_ORDER = DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    /**
     * Sorts by name first, then by contact id. Two contacts both named "Ana" therefore always come
     * back in the same relative order.
     */
    public static String SYNC_SORT_ORDER = DISPLAY_SORT_ORDER + ", " + CONTACT_ID;
}
