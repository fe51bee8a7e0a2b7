/*
 * Wraps reads and writes of the Android contacts provider behind one object whose query handler is
 * chosen at creation: newInstanceSync installs a QueryHandlerSync, and newInstanceAsync installs a
 * QueryHandlerAsync bound to a listener. Queries routed through that handler (contact lists,
 * lookup by number or name, thumbnails by photo id, existence checks) read the returned cursor
 * only in sync mode. Once the handler reports async, searchContact returns null and several other
 * methods throw UnsupportedOperationException. Full photos, avatar ids, contact card URIs and raw
 * contact ids are read through the App ContentResolver directly. Writes go out as
 * ContentProviderOperation batches: insertContact returns a new raw contact id, which
 * mergeContactEmailId and updateContactAvatar take, as they do ids from getContactRowId.
 */
package com.norlenia.storage.phonebook;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.crash.FirebaseCrash;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.storage.queryhandler.IQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.storage.queryhandler.QueryHandlerAsync;
import com.norlenia.storage.queryhandler.QueryHandlerSync;
import com.norlenia.utils.NameParseHelper;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/*
 * This class represent an abstraction layer for phonebook to unify sync
 * and asynchronous queries to the phonebook.
 */
public class PhonebookQueryHandler {

    /**
     * Log tag used by every Logger.debug call in this class.
     */
    private final String TAG              = PhonebookQueryHandler.class.getSimpleName();

    /**
     * Set exactly once by one of the two private constructors; every method that routes through
     * it, or checks isASyncInstance, depends on which handler was installed.
     */
    private IQueryHandler       mQueryInterface = null;

    /**
     * Private so that instances come only from the static factories, which fix the handler mode
     * for the object's lifetime.
     */
    private PhonebookQueryHandler() {
        mQueryInterface = new QueryHandlerSync();
    }

    /**
     * The listener is handed to the async handler, which is expected to deliver query results to
     * it instead of returning them to the caller.
     */
    private PhonebookQueryHandler(QueryHandler.QueryListener listener) {
        mQueryInterface = new QueryHandlerAsync( listener );
    }

    /*
     * ---- Creates a new instance of PhonebookQueryHandler using asynchronous mode
     * @param listener interface to receive callback after running asynchronous call
     */
    public static PhonebookQueryHandler newInstanceAsync( QueryHandler.QueryListener listener ) {
        // Each call creates a separate instance with its own handler; instances share no state.
        return new PhonebookQueryHandler( listener );
    }

    /*
     * ---- Creates a new instance of PhonebookQueryHandler using synchronous mode
     */
    public static PhonebookQueryHandler newInstanceSync() {
        // Use this mode for any method that reads a cursor or applies a batch, since those throw
        // or return null in async mode.
        return new PhonebookQueryHandler();
    }

    /*
     * Prepare a query to fetch contacts, filtered by number or display name
     * matching the search query if one is given
     */
    public Cursor fetchContacts( String searchOnContacts ) {

        // Both stay null for an empty search term, so the query has no WHERE clause and returns
        // every row of CONTENT_URI.
        String selection = null;
        String[] selectionArgs = null;
        if( !Utilities.isEmpty(searchOnContacts) ) {
            // The same pattern is bound to both placeholders, so a row matches if either its
            // number or its display name contains the term.
            selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            // Wrapping in % turns the term into a substring match; for example "ann" becomes
            // "%ann%" and matches "Joanna" as well as "Ann".
            String pattern = "%" + searchOnContacts + "%";
            selectionArgs = new String[] { pattern, pattern };
        }
        // The cursor comes straight from the handler, so what the caller receives depends on the
        // sync or async mode chosen at creation; the caller owns it and must close it.
        return mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN,
                                           PhonebookQuery.CONTENT_URI,
                                           PhonebookQuery.PHONEBOOK_PROJECTION,
                                           selection , selectionArgs,
                                           PhonebookQuery.DISPLAY_SORT_ORDER  );
    }

    /*
     * Returns a cursor to fetch contact id along with lookup key from the phonebook
     */
    public Cursor fetchLuidWithLookUpKey() {

        // Only the contact id and lookup key are projected, and no selection is given, so one row
        // comes back for each row of CONTENT_URI.
        String[] projection     = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY };
        Cursor cursor           = mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN, PhonebookQuery.CONTENT_URI,
                                                              projection, null, null, PhonebookQuery.DISPLAY_SORT_ORDER  );
        return cursor;
    }

    /*
     * Queries the phonebook using given phoneNumber and get the PhonebookContact for
     * the matching contact
     */
    public ContactModel searchContact( String phoneNumber ) {

        // The number is formatted before the lookup, and this formatted value is also the one
        // compared below and stored in the model.
        phoneNumber             		    = Utilities.formatPhoneNumber( phoneNumber );
        // Uri.encode keeps characters such as "+" or spaces in the number from altering the lookup
        // path.
        Uri queryUri                        = Uri.withAppendedPath( PhonebookQuery.SEARCH_URI, Uri.encode(phoneNumber) );
        String[] projection                 = PhonebookQuery.SEARCH_PROJECTION;
        Cursor cursor                       = mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN, queryUri, projection,
                                                                          null, null, PhonebookQuery.SORT_ORDER );
        ContactModel phonebookContact       = null;
        // The query has already been handed to the handler at this point; in async mode the cursor
        // is not read here, and the method returns null.
        if( mQueryInterface.isASyncInstance() ) {
            return null;
        }
        try {
            // Only the first row is used; a null or empty cursor leaves phonebookContact null, and
            // that null is what the method returns.
            if( cursor != null && cursor.moveToFirst() ) {

                Logger.debug( TAG,"CURSOR NOT NULL FOR PHONE NUMBER : " + phoneNumber );
                String number           = cursor.getString( cursor.getColumnIndex( ContactsContract.PhoneLookup.NUMBER ) );
                // The exact-match check runs only when the searched number starts with "+"; a
                // local search number accepts the first lookup row as it is.
                if( !Utilities.isEmpty(number) && phoneNumber.startsWith("+") ) {
                    String formatedNumber   = null;
                    if (!number.startsWith("+")) {
                        // A stored number without "+" is normalized with the user's country code,
                        // so both sides are in the same "+" form before they are compared.
                        formatedNumber = Utilities.getNormalizedNumber(number, User.getInstance().getCountryCode());
                    } else {
                        formatedNumber = Utilities.formatPhoneNumber(number);
                    }
                    // A lookup row whose number normalizes to a different full number is rejected,
                    // and null is returned; the finally block still closes the cursor on this
                    // early return.
                    if (!formatedNumber.equalsIgnoreCase(phoneNumber)) {
                        return null;
                    }
                }
                String displayName      = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
                String lastContacted    = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.LAST_TIME_CONTACTED ) );
                // The model keeps the searched, formatted number rather than the stored one, so
                // callers see the number they asked for.
                phonebookContact        = new ContactModel();
                phonebookContact.setPhoneNumber( phoneNumber );
                // An empty display name leaves first and last name unset rather than filling them
                // with empty parts.
                if( !Utilities.isEmpty(displayName) ) {
                    NameParseHelper nameParseHelper = new NameParseHelper();
                    nameParseHelper.parseName( displayName );
                    String fName                    = nameParseHelper.getFirstName();
                    String lName                    = nameParseHelper.getLastName();
                    phonebookContact.setFirstName( fName );
                    phonebookContact.setLastName( lName );
                }
                phonebookContact.setLastConnected( lastContacted );
                phonebookContact.setPhoneBookContact( true );
            } else {
                Logger.debug( TAG,"CURSOR NULL FOR PHONE NUMBER : " + phoneNumber );
            }
        } catch( Exception ex ) {
            // Any failure while reading is swallowed, and whatever was built before it (possibly
            // null) is returned.
            ex.printStackTrace();
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return phonebookContact;
    }

    /*
     * Queries the phonebook using a given displayName to return
     * list of matching contacts
     */
    public NameSearchResponseList searchContactByName(String displayName ) {

        NameSearchResponseList nameModelList   = null;
        String selection                          = null;
        String[] selectionArgs                    = null;
        // With an empty name there is no selection at all, so every row is returned, including
        // rows the HAS_PHONE_NUMBER filter would otherwise drop.
        if(! Utilities.isEmpty( displayName ) ) {
            // HAS_PHONE_NUMBER is used as a bare boolean condition, so contacts without a phone
            // number are excluded before the LIKE tests run.
            selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
            selection += " AND ";
            selection += "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?";
            selection += " OR ";
            // The parentheses keep the OR inside the AND, so the phone-number requirement applies
            // to both alternatives.
            selection += ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?)";
            String pattern = "%" + displayName + "%";
            selectionArgs = new String[] { pattern, pattern };
        }

        String[] projection                 = PhonebookQuery.NAME_SEARCH_PROJECTION;
        Cursor cursor                       = mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN, PhonebookQuery.CONTENT_URI, projection,
                                                                          selection, selectionArgs, PhonebookQuery.DISPLAY_SORT_ORDER );
        // The query is started before this check, so in async mode the handler already has it when
        // this method throws.
        if( mQueryInterface.isASyncInstance() ) {
            throw new UnsupportedOperationException( "Not supported with ASync instance" );
        }
        try {

            if( cursor != null ) {
                if( cursor.moveToFirst() ) {
                    // Each row becomes one NameSearchContactModel; no rows at all leaves
                    // nameModelList null, and callers must treat null as "no matches".
                    do{

                        // The list is only created once there is data to store
                        if(nameModelList == null) {
                            nameModelList = new NameSearchResponseList();
                            nameModelList.init();
                        }
                        Logger.debug(TAG,"CURSOR NOT EMPTY FOR DISPLAY NAME : " + displayName);
                        String callLogId        = cursor.getString( cursor.getColumnIndex( ContactsContract.Data._ID ) );
                        String number           = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                        String phoneName        = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
                        final String lastContacted    = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.LAST_TIME_CONTACTED ) );

                        Logger.debug( TAG,"search: " + callLogId +" number: " + number + " name: "+ phoneName );

                        // Normalize the number
                        if( !Utilities.isEmpty(number) ) {
                            if( !number.startsWith("+") ) {
                                // Local numbers get the user's country code and "+" numbers are
                                // only formatted, so entries stored in either form end up in the
                                // same shape and can be used as map keys.
                                number      = Utilities.getNormalizedNumber( number, User.getInstance().getCountryCode() );
                            } else {
                                number      = Utilities.formatPhoneNumber( number );
                            }
                        }

                        NameSearchContactModel nameSearchContactModel		= new NameSearchContactModel();
                        nameSearchContactModel.setPhoneNumber(number);
                        if( !Utilities.isEmpty(phoneName) ) {
                            NameParseHelper nameParseHelper = new NameParseHelper();
                            nameParseHelper.parseName( phoneName );
                            String fName                    = nameParseHelper.getFirstName();
                            String lName                    = nameParseHelper.getLastName();
                            nameSearchContactModel.setFirstName( fName );
                            nameSearchContactModel.setLastName( lName );
                        }
                        nameSearchContactModel.setLastConnected(lastContacted);
                        nameSearchContactModel.setPhoneBookContact( true );
                        // Every entry from the phonebook is given level 1 and is flagged as a
                        // phonebook contact.
                        nameSearchContactModel.setLevel( 1 );
                        // Entries are keyed by the normalized number, so two rows whose numbers
                        // normalize to the same value land on the same key.
                        nameModelList.addNameSearchContactModelToMap(number, nameSearchContactModel);

                    } while( cursor.moveToNext() );
                }
            } else {
                Logger.debug( TAG,"CURSOR EMPTY FOR DISPLAY NAME : " + displayName );
            }
        } catch ( Exception e ) {
            // An exception part-way through the rows is logged, and the list built so far is
            // returned.
            Logger.error(e.getMessage(), e);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return nameModelList;

    }

    /*
    * Use phone number to get Contact full photo
    * @param phoneNumber Phone number used to look up the contact
    */
    @SuppressLint("NewApi")
    public Bitmap getContactFullPhoto(String phoneNumber) {
        Bitmap bp = null;
        // This method reads the provider directly rather than through mQueryInterface, but still
        // refuses to run on an async instance.
        if(mQueryInterface.isASyncInstance()) {
            throw new UnsupportedOperationException( "Not supported with ASync instance" );
        }
        String[] projection   = {ContactsContract.PhoneLookup._ID};
        Uri contactUri        = null;
        Cursor cs = null;
        InputStream is = null;
        try {
            // An empty number skips every query, and the method returns null.
            if (!Utilities.isEmpty(phoneNumber)) {
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                ContentResolver contentResolver = App.getInstance().getApplicationContext().getContentResolver();
                cs = contentResolver.query(lookupUri, projection, null, null, null);
                if (cs != null && cs.moveToFirst()) {
                    // The PhoneLookup _ID of the first match is the aggregate contact id, which is
                    // why it can be appended to Contacts.CONTENT_URI.
                    long id = cs.getLong(cs.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                }
                // The lookup cursor is closed here, before the photo stream is opened, and not in
                // a finally block; an exception thrown before this point skips the close.
                if (cs != null) {
                    cs.close();
                }
                if (contactUri != null && contentResolver != null) {
                    is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, contactUri, true);
                    // A contact with no photo gives a null stream, and bp stays null.
                    if (is != null) {
                        // The true argument to openContactPhotoInputStream prefers the
                        // high-resolution display photo over the thumbnail.
                        bp = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                }
            }
        } catch (SecurityException secE) {
            // A SecurityException, such as missing contacts permission, is logged separately from
            // other failures; both leave the result null.
            Logger.error( secE.getMessage(), secE );
        } catch (Exception e) {
            Logger.error( e.getMessage(), e );
        }
        return bp;
    }

    /*
    * Use contactId to get Contact thumbnail photo
    */
    public Bitmap getContactThumbnailById( String contactId ) {
        // Empty ids return null without touching the provider.
        if( Utilities.isEmpty(contactId) ) {
            return null;
        }
        // A non-numeric contactId makes Long.parseLong throw NumberFormatException to the caller,
        // since nothing here catches it.
        Uri contactUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId) );
        // The two-argument form of openContactPhotoInputStream returns the thumbnail-sized photo
        // for the aggregate contact.
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(App.getInstance().getApplicationContext().getContentResolver(), contactUri);
        Bitmap photo = BitmapFactory.decodeStream( photoDataStream );
        // The stream is closed quietly after decoding, whether or not decoding produced a bitmap.
        Utilities.closeQuietly( photoDataStream );
        return photo;
    }

    /*
    * Given a phone number and contact avatar id, it will query contact avatar from content provider and
    * returns contact avatar
    */
    public Bitmap getContactThumbnail( String phoneNumber, long contactAvatarId ) {
        Bitmap contactAvatar                        = null;
        if(mQueryInterface.isASyncInstance()) {
            throw new UnsupportedOperationException( "Not supported with ASync instance" );
        }
        // A zero avatar id means "not given": the id is then looked up from the phone number,
        // which also returns 0 when nothing is found.
        if( contactAvatarId == 0 ) {
            contactAvatarId                         = getContactAvatarID( phoneNumber );
        }

        // If both the given id and the lookup are 0, no query runs, and the method returns null.
        if( contactAvatarId != 0 ) {
            StringBuilder selection             = new StringBuilder();
            selection.setLength(0);
            // This builds "_id IN(?)" with a single placeholder, bound below to the avatar id in
            // decimal; for example id 57 is bound as "57".
            selection.append( ContactsContract.Contacts.Photo._ID ).append( " IN(" );
            selection.append('?');
            selection.append(')');
            String[] selectionArgs              = new String[] { String.valueOf(contactAvatarId) };
            Cursor cursor                       = mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN, ContactsContract.Data.CONTENT_URI,
                                                                              PhonebookQuery.THUMBNAIL_PROJECTION, selection.toString(),
                                                                              selectionArgs, null );
            try {
                if( cursor != null && cursor.moveToFirst() ) {
                    // Column 1 of THUMBNAIL_PROJECTION is read as a blob and decoded; if the blob
                    // does not decode, the result is null.
                    contactAvatar               = getBitmap( cursor.getBlob(1) );
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            } finally {
                if( cursor != null ) {
                    cursor.close();
                }
            }
        }
        return contactAvatar;
    }

    /*
     * Retrieve contact avatar id which can be used
     * later to query photo
     */
    public long getContactAvatarID( final String phoneNumber ) {

        // Zero is the "no photo" value returned for an empty number, a missing resolver, no
        // matching row or a caught failure.
        long contactAvatarId                        = 0;
        try {
            // The null test comes first, so Utilities.isEmpty never sees a null number.
            if( phoneNumber != null && !Utilities.isEmpty(phoneNumber)) {
                String[] projection                 = new String[] { ContactsContract.PhoneLookup.PHOTO_ID };
                Uri queryUri                        = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber) );
                ContentResolver contentResolver     = App.getInstance().getApplicationContext().getContentResolver();
                Cursor cursor                       = null;
                String PLACEHOLDER                  = "PhonebookQueryHandler::getContactAvatarID::";
                if( contentResolver == null || queryUri == null ) {
                    return contactAvatarId;
                }

                try {
                    cursor                              = contentResolver.query( queryUri, projection, null, null, null );
                    if( cursor != null && cursor.moveToFirst() ) {

                        // PHOTO_ID is the id of the contact's photo data row, which
                        // getContactThumbnail then uses to fetch the thumbnail blob.
                        contactAvatarId                 = cursor.getLong( cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID) );
                    }
                } catch (SQLiteException sqlExc) {
                    Logger.error( sqlExc.getMessage(), sqlExc );
                } catch (IllegalStateException ise) {
                    //Log additional information
                    StringBuilder sb = new StringBuilder();
                    Cursor mCursor   = null;
                    if(ise.getMessage() != null) {
                        sb.append(ise.getMessage());
                    } else {
                        // The PLACEHOLDER prefix gives the log line a recognizable source when the
                        // exception carries no message.
                        sb.append(PLACEHOLDER + "IllegalStateException");
                    }
                    mCursor = contentResolver.query(queryUri, null, null, null, null);
                    if (mCursor != null) {
                        int cc = mCursor.getColumnCount();
                        if(cc > 0) {
                            sb.append(" Column names: ");
                            for (int i = 0; i < cc; i++) {
                                // Column names are joined with "::"; for example, columns a and b
                                // give " Column names: a::b::".
                                sb.append(mCursor.getColumnName(i)).append("::");
                            }
                            Exception e = new Exception(sb.toString(), ise);
                            if(e.getMessage() != null) {
                                // The combined message is sent to FirebaseCrash only when at least
                                // one column name was found.
                                FirebaseCrash.log(e.getMessage());
                            }
                        }
                        mCursor.close();
                    }

                } finally {
                    if( cursor != null ) {
                        cursor.close();
                    }
                }
            }
        } catch (SecurityException sEx) {
            Logger.error( sEx.getMessage(), sEx );
        }
        return contactAvatarId;
    }

    /*
     * Register a contact to phonebook database with the given details
     */
    public int insertContact( ContactModel contact, Bitmap contactAvatar ) {

        // Writes are applied synchronously with applyBatch, so an async instance is refused before
        // any operation is built.
        if( mQueryInterface.isASyncInstance() ) {
            throw new UnsupportedOperationException( "Not supported with ASync instance" );
        }
        String displayName                                          = contact.getDisplayName();
        String phoneNumber                                          = contact.getPhoneNumber();
        // Unlike the phone number and name, the email array may be null, in which case no email
        // rows are added.
        String[] emailId                                            = contact.getEmailId();
        ArrayList<ContentProviderOperation> contentProviderOperations   = new ArrayList<ContentProviderOperation>();

        // Create a new raw contact for entry of new contact
        ContentProviderOperation.Builder builder                    = ContentProviderOperation.newInsert( ContactsContract.RawContacts.CONTENT_URI );
        // A null account type and name create a raw contact that is not tied to any account.
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
        // This raw contact insert must stay at index 0: every data row below back-references
        // result 0 to get its RAW_CONTACT_ID, and the returned id is read from results[0].
        contentProviderOperations.add( builder.build() );

        // Set the name field for the contact
        builder                                                     = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
        // withValueBackReference(…, 0) fills RAW_CONTACT_ID with the id produced by operation 0
        // when the batch runs, so all rows belong to the new raw contact.
        builder.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE );
        builder.withValue( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName );
        contentProviderOperations.add( builder.build() );

        // Add the email ids if not null
        if( emailId != null ) {
            for( int i = 0 ; i < emailId.length; i++ ) {
                // Email type value is capped at 3
                int emailType = i + 1;
                if(emailType > 3){
                    emailType = 3;
                }
                contentProviderOperations.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                                                                                       .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 )
                                                                                       .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE )
                                                                                       .withValue( ContactsContract.CommonDataKinds.Email.DATA, emailId[i] )
                                                                                       .withValue( ContactsContract.CommonDataKinds.Email.TYPE, emailType )
                                                                                       .build() );
            }
        }

        // Add the phone number of the contact
        builder                                                     = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
        builder.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 );
        builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );
        builder.withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber );
        // The single phone number is always stored with type home.
        builder.withValue( ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME );
        contentProviderOperations.add( builder.build() );

        // Add photo
        if( contactAvatar != null ) {
            try {
                ByteArrayOutputStream photo         = new ByteArrayOutputStream();
                // The avatar is re-encoded as JPEG at quality 100 before it is stored in the Photo
                // row.
                contactAvatar.compress( Bitmap.CompressFormat.JPEG, 100, photo );
                byte [] byteArray                   = photo.toByteArray();
                builder                             = ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI );
                builder.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 );
                builder.withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE );
                builder.withValue( ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray );
                contentProviderOperations.add( builder.build() );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            ContentResolver contactProvider                         = App.getInstance().getApplicationContext().getContentResolver();
            // All operations go in one applyBatch call to ContactsContract.AUTHORITY, so the
            // back-references to operation 0 resolve within the same batch.
            ContentProviderResult[] results                         = contactProvider.applyBatch( ContactsContract.AUTHORITY, contentProviderOperations );
            if( results != null && results[0] != null ) {
                String rawContactUri                                = results[0].uri.getPath();//raw_contacts/20
                // The path "/raw_contacts/20" begins with the 14-character prefix
                // "/raw_contacts/", so substring(14) leaves "20", and the method returns 20.
                String currentRawContactId                          = rawContactUri.substring( 14 );
                return Integer.valueOf( currentRawContactId );
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        // Minus one signals failure to the caller: an exception from applyBatch, or no usable
        // first result.
        return -1;
    }

    /*
     * Check whether the given contact (identified by phone number) already exists
     * in the database
     */
    public boolean isPhonebookContact( String searchQuery ) {

        // The number is used as given, without the formatting that searchContact applies first.
        Uri queryUri = Uri.withAppendedPath( PhonebookQuery.SEARCH_URI, Uri.encode(searchQuery) );
        String[] projection = PhonebookQuery.SEARCH_PROJECTION;
        Cursor cursor = mQueryInterface.startQuery( QueryHandler.QUERY_CONTACTS_TOKEN, queryUri, projection,
                                                    null, null, PhonebookQuery.SORT_ORDER );
        boolean contactExists = false;
        if( cursor != null ) {
            // A fresh cursor sits before its first row, so moveToNext is true exactly when at
            // least one match exists.
            contactExists = cursor.moveToNext();
            cursor.close();
        }
        return contactExists;
    }

    /*
     * A wrapper function used internally to fetch contact photo
     * using the URI
     */
    private Bitmap getContactPhototByUri( Uri imageUri ) {

        // Stays null for a null URI, a null stream, or any exception while opening or reading.
        Bitmap contactPhoto         = null;
        if( imageUri != null ) {
            InputStream inputContactPhotoStream = null;
            // The stream is read in 16384-byte chunks into a growing buffer, so photos of any size
            // are fully read before decoding.
            byte[] byteData = new byte[16384];
            try {

                String scheme = imageUri.getScheme();
                // http and https URIs are fetched with java.net.URL; every other scheme goes
                // through the ContentResolver. A URI without a scheme makes getScheme return null,
                // the equals call throws, and the catch below returns null.
                if (scheme.equals("http") || scheme.equals("https")) {
                    inputContactPhotoStream = new URL(imageUri.toString()).openStream();
                } else {
                    inputContactPhotoStream = App.getInstance().getContentResolver().openInputStream(imageUri);
                }

                if (inputContactPhotoStream != null) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    try {
                        int bytesRead;
                        while ((bytesRead = inputContactPhotoStream.read(byteData)) != -1) {
                            byteBuffer.write(byteData, 0, bytesRead);
                        }
                    } finally {
                        if (inputContactPhotoStream != null) {
                            inputContactPhotoStream.close();
                        }
                    }

                    byte[] byteImage = byteBuffer.toByteArray();
                    if (byteImage != null) {
                        contactPhoto = getBitmap(byteImage);
                    }
                }
            } catch (Exception ex) {
                Logger.error( ex.getMessage() );
            }
        }

        return contactPhoto;
    }

    /*
     * Returns the bitmap from a byteArray
     */
    private Bitmap getBitmap(byte[] byteImage) {

        Bitmap contactPhoto         = null;
        // A null array returns null; bytes that BitmapFactory cannot decode also give null.
        if( byteImage != null ) {
            InputStream inputPhotoStream = new ByteArrayInputStream( byteImage );
            contactPhoto = BitmapFactory.decodeStream( inputPhotoStream );
        }
        return contactPhoto;
    }


    /*
     * Given a phone number, it will return URI for corresponding
     * contact in database
     */
    public Uri getURIForContactCard( String phoneNumber ) {
        // An empty number returns null without any query.
        if( Utilities.isEmpty(phoneNumber) ) {
            return null;
        }
        Uri queryResultUri  = null;
        Cursor cs           = null;
        try {

            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] numberLookup = new String[] {ContactsContract.PhoneLookup._ID};
            cs = App.getInstance().getApplicationContext().getContentResolver().query(lookupUri,numberLookup,null,null,null);
            if (cs != null && cs.moveToFirst()) {
                // The lookup _ID is the aggregate contact id, so the card URI has the form
                // Contacts.CONTENT_URI followed by that id.
                String id = cs.getString(cs.getColumnIndex(ContactsContract.PhoneLookup._ID));
                queryResultUri  = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, String.valueOf(id) );
            }
        } catch ( IllegalArgumentException ex ) {
            Logger.error(ex.getMessage(), ex);
        } finally {
            if( cs != null ) {
                cs.close();
            }
        }
        return queryResultUri;
    }

    /*
     * Adds the given emailId to a phonebook contact if it is not already present
     */
    public boolean mergeContactEmailId( String phonebookContactId, String emailId ) {

        // phonebookContactId is expected to be a raw contact id, as returned by insertContact or
        // getContactRowId, because it is matched against Data.RAW_CONTACT_ID.
        if( Utilities.isEmpty(emailId) || Utilities.isEmpty(phonebookContactId)) {
            return false;
        }
        final String WHERE                                 = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        ContentResolver contentResolver                    = App.getInstance().getContentResolver();
        String[] selectionArgs                             = { phonebookContactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
        Cursor emailCursor                                 = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, WHERE, selectionArgs, null);
        ArrayList<ContentProviderOperation> operationList  = new ArrayList<ContentProviderOperation>();
        boolean appendNewEmail                             = true;
        // The type starts at home (1) and stays 1 when the contact has no email rows yet.
        int tagValue                                       = ContactsContract.CommonDataKinds.Email.TYPE_HOME;

        // Each existing email row sets tagValue to its own type plus one, so the final value
        // follows the last row read, not a count of rows; for example, rows of type 1 and then 2
        // give 3.
        while (emailCursor != null && emailCursor.moveToNext()) {
            String existingEmail = emailCursor.getString( emailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA ) );
            tagValue = emailCursor.getInt( emailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.TYPE ) );
            if( existingEmail != null && emailId.equalsIgnoreCase( existingEmail ) ) {
                appendNewEmail = false;
            }
            tagValue++;
        }

        // Email type value is capped at 3
        if(tagValue > 3){
            tagValue = 3;
        }
        if( appendNewEmail ) {
            // Adding emailId
            operationList.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI )
                                      .withValue(ContactsContract.Data.RAW_CONTACT_ID, phonebookContactId)
                                      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                      .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailId)
                                      .withValue( ContactsContract.CommonDataKinds.Email.TYPE, tagValue )
                                      .build() );
        }
        boolean updateStatus        = false;
        // If the email already exists, no batch is applied, and the method returns false even
        // though the contact already has the address.
        if( appendNewEmail ) {
            try {
                ContentProviderResult results[] = contentResolver.applyBatch( ContactsContract.AUTHORITY, operationList );
                // Any non-empty result array counts as success; the result's uri and count are not
                // inspected.
                if( results.length > 0 ) {
                    updateStatus                = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if( emailCursor != null ) {
            emailCursor.close();
        }
        return updateStatus;
    }

    /*
    * Updates a phonebook contact with the given contact avatar
    * @param phonebookContactId Raw contact ID
    * @param contactAvatar Bytes of contact avatar
    * @return true if success else false
    */
    @SuppressLint("InlinedApi")
    public boolean updateContactAvatar( String phonebookContactId, byte[] contactAvatar ) {

        // A null avatar or an empty id returns false before any query; the id is a raw contact id,
        // matched against Data.RAW_CONTACT_ID.
        if(contactAvatar == null || Utilities.isEmpty(phonebookContactId)) {
            return false;
        }
        final String WHERE                                 = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        ContentResolver contentResolver                    = App.getInstance().getContentResolver();
        String[] selectionArgs                             = { phonebookContactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
        Cursor imageCursor                                 = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, WHERE, selectionArgs, null);
        ArrayList<ContentProviderOperation> operationList  = new ArrayList<ContentProviderOperation>();
        // If the raw contact already has a Photo row, that row is updated in place using the same
        // selection; otherwise a new Photo row is inserted.
        if (imageCursor != null && imageCursor.moveToFirst()) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                                      .withSelection(WHERE, selectionArgs)
                                                      .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactAvatar)
                                                      .build());
        } else {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                      .withValue(ContactsContract.Data.RAW_CONTACT_ID, phonebookContactId)
                                                      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                                      .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contactAvatar)
                                                      .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                                                      .build());
        }
        boolean updateStatus        = false;
        try {
            ContentProviderResult results[] = contentResolver.applyBatch( ContactsContract.AUTHORITY, operationList );
            // Success is judged from the first result: an affected-row count above 0 for an
            // update, or a returned uri for an insert.
            if( results.length > 0 ) {
                Integer count = results[0].count;
                if((count != null && count.intValue() > 0) || results[0].uri != null) {
                    updateStatus = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed after the batch, whether the update succeeded or failed.
        if( imageCursor != null ) {
            imageCursor.close();
        }
        return updateStatus;
    }

    /**
     * Maps a phone number to a raw contact id in two lookups: the first PhoneLookup match gives
     * the aggregate contact id, then the first RawContacts row with that CONTACT_ID gives the raw
     * id that mergeContactEmailId and updateContactAvatar expect. With no matching contact, or a
     * contact with no raw contacts, it returns null.
     */
    public String getContactRowId( String phoneNumber ) {

        ContentResolver cr                      = App.getInstance().getContentResolver();
        Uri uri                                 = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber) );
        String[] projection                     = new String[]{ContactsContract.Contacts._ID};
        String contactId                        = null;
        String rawContactId                     = null;
        Cursor c = null;
        try {
            // Only the first lookup match is used, so a number shared by several contacts resolves
            // to whichever row the provider returns first.
            c = cr.query(uri, projection, null, null, null);

            if( c != null ) {
                if( c.moveToFirst() ) {
                    contactId               = c.getString( c.getColumnIndex(ContactsContract.Contacts._ID) );
                }
                c.close();
            }
            if( contactId != null ) {
                // No sort order is given, so for a contact built from several raw contacts the id
                // returned is simply the first row the provider yields.
                c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                            new String[]{ContactsContract.RawContacts._ID}
                            , ContactsContract.RawContacts.CONTACT_ID + " =?",
                            new String[]{contactId},
                            null);
                if( c != null ) {
                    if( c.moveToFirst() ) {
                        rawContactId = c.getString( c.getColumnIndex( ContactsContract.RawContacts._ID ) );
                    }
                    c.close();
                }
            }
        } catch (IllegalArgumentException ex) {
            Logger.error( ex.getMessage(), ex );
        }

        return rawContactId;
    }
}
