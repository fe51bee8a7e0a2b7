/*
 * Writes social profile pictures into phonebook contacts for matched friends whose contact id is
 * not in the stored synced map. execute picks a picture URL for each such profile by its source
 * type and passes it to syncMatchedContactsWithPhonebook. That method downloads and stores the
 * picture only when the contact has no thumbnail, and it reports each contact that ends up with an
 * avatar to the listener. After the loop, execute passes the whole matched map to the
 * synced-contacts store and sends one final model flagged as complete.
 */
package com.norlenia.request;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.norlenia.App;
import com.norlenia.model.SyncPhonebookModel;
import com.norlenia.socials.FacebookProvider;
import com.norlenia.socials.LinkedInProvider;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.storage.SynchedContactsDao;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Sync matched Contacts with Phonebook
 */
public class SyncWithPhonebookRequest extends Request {
    /**
     * List containing matched Friends.
     */
    private Map<String, UserSocialProfile> mMatchContactList = null;
    
    /**
     * Application Context
     */
    private Context mContext = null;
    
    /**
     * SyncWithPhonebookRequest instance
     * 
     * @param context
     * @param matchedList
     * @param requestListener
     */
    public SyncWithPhonebookRequest(Context context,
            Map<String, UserSocialProfile> matchedList, RequestListener<?> requestListener) {
        super(requestListener);
        mContext = context;
        mMatchContactList = matchedList;
    }
    
    @Override
    public void execute() {
        Iterator<UserSocialProfile> detailsIterator = mMatchContactList.values().iterator();
        PhonebookQueryHandler phonebookQueryHandler = PhonebookQueryHandler.newInstanceSync();
        // Loaded once before the loop. A contact whose id is already a key here gets no picture
        // work at all.
        Map<String, UserSocialProfile> oldContacts = new SynchedContactsDao()
                .getSynchedContacts();
        while (detailsIterator.hasNext()) {
            UserSocialProfile userDetails = detailsIterator.next();
            boolean exists = oldContacts.get(userDetails.getContactId()) != null;
            if (!exists) {
                String pictureUrl = null;
                // The source type picks the URL: FACEBOOK_V2 and GOOGLE_PLUS use the stored avatar
                // URL, while FACEBOOK and LINKED_IN ask their provider by user id. Any other type
                // leaves the URL null, so getProfilePicture returns null and no avatar is written.
                if ("FACEBOOK_V2".equals(userDetails.getSourceType())) {
                    pictureUrl = userDetails.getAvatarUrl();
                } else if ("FACEBOOK".equals(userDetails.getSourceType())) {
                    // The cast requires mContext to be an Activity whenever a FACEBOOK profile is
                    // reached; any other Context throws ClassCastException here.
                    pictureUrl = FacebookProvider.getInstance((Activity) mContext)
                            .getFriendProfilePictureUrl(userDetails.getUserId());
                } else if ("GOOGLE_PLUS".equals(userDetails.getSourceType())) {
                    pictureUrl = userDetails.getAvatarUrl();
                } else if ("LINKED_IN".equals(userDetails.getSourceType())) {
                    pictureUrl = new LinkedInProvider(mContext).getFriendProfilePictureUrl(userDetails
                            .getUserId());
                }
                syncMatchedContactsWithPhonebook(userDetails, pictureUrl, phonebookQueryHandler);
            }
        }
        // Called with the full matched map, including the contacts skipped in the loop above.
        new SynchedContactsDao().updateSynchedContacts(mMatchContactList);

        // Sending signal for complete
        SyncPhonebookModel syncPhonebookModel = new SyncPhonebookModel();
        // The listener can tell this final model apart from the per-contact ones by
        // mIsSyncComplete, which the per-contact models don't set.
        syncPhonebookModel.mIsSyncComplete = true;
        if (listener != null) {
            listener.onRequestComplete(syncPhonebookModel);
        }
    }
    
    /**
     * For Sync-ing the Social links with the PhoneBook Contacts
     * 
     * @param userDetails
     * @param pictureUrl
     * @param phonebookQueryHandler
     */
    private void syncMatchedContactsWithPhonebook(UserSocialProfile userDetails, String pictureUrl,
            PhonebookQueryHandler phonebookQueryHandler) {
        String contactId = userDetails.getContactId();
        if (Utilities.isEmpty(contactId)) {
            return;
        }
        // An existing phonebook thumbnail wins. The download happens only when this returns null,
        // and an existing bitmap is still reported to the listener below.
        Bitmap bitmapAvatar = phonebookQueryHandler.getContactThumbnailById(contactId);
        if (bitmapAvatar == null) {
            ArrayList<String> phoneNumbers = userDetails.getPhoneNumbers();
            if (phoneNumbers.size() > 0) {
                // Only the first phone number is used to find the contact row to update, and an
                // empty list skips the download.
                String contactNumber = phoneNumbers.get(0);
                if (contactNumber != null) {
                    String contactRowId = phonebookQueryHandler.getContactRowId(contactNumber);
                    if (contactRowId != null) {
                        byte[] byteAvatar = getProfilePicture(pictureUrl);
                        if (byteAvatar != null) {
                            App.AppMode currentMode = App.getInstance().getApplicationMode();
                            // In MODE_FULL the detail screen's cached thumbnail for this number is
                            // removed before the new avatar is written.
                            if (currentMode == App.AppMode.MODE_FULL) {
                                // remove older avatar thumbnail from hash map, if exists.
                                DetailController.getInstance().removeOldAvatarThumbnailFromCache(contactNumber);
                            }
                            phonebookQueryHandler.updateContactAvatar(contactRowId, byteAvatar);
                            // The bitmap reported to the listener is a 100 by 100 thumbnail cut
                            // from the downloaded JPEG bytes, not the full picture.
                            bitmapAvatar = extractThumbnail(byteAvatar);
                        }
                    }
                }
            }
        }
        if (bitmapAvatar != null) {
            SyncPhonebookModel syncPhonebookModel = new SyncPhonebookModel();

            syncPhonebookModel.mAvatarBitmap = bitmapAvatar;
            syncPhonebookModel.mContactId = contactId;

            if (listener != null) {
                listener.onRequestComplete(syncPhonebookModel);
            }
        }
    }
    
    /**
     * For getting the Bitmap from the Byte Array.
     * 
     * @param byteAvatar
     * @return Bitmap
     */
    private Bitmap extractThumbnail(byte[] byteAvatar) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteAvatar, 0, byteAvatar.length);
        int THUMBNAIL_SIZE = 100;
        // Scales and center-crops to a square, so a 400x300 picture loses its side strips and ends
        // up 100x100.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        return bitmap;
    }
    
    /**
     * Returns the profile picture at the given url as JPEG bytes
     * 
     * @param profilePicUrl
     * 
     * @return JPEG bytes, or null if the url is empty or loading fails
     */
    private byte[] getProfilePicture(String profilePicUrl) {
        // Any failure in URL parsing, connecting, reading or decoding is caught below and leaves
        // this null. A stream that BitmapFactory can't decode gives a null bmp, whose compress
        // call throws and is caught the same way.
        byte[] byteAvater = null;
        if (!Utilities.isEmpty(profilePicUrl)) {
            try {
                URL url = new URL(profilePicUrl);
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null) {
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Re-encodes whatever format the server sent as JPEG at quality 100, the
                        // bytes that updateContactAvatar then receives.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byteAvater = bos.toByteArray();
                        bos.flush();
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return byteAvater;
    }
}
