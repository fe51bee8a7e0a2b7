/*
 * Defines the contract every social network provider implements (session state, login, profile,
 * friends, publishing and activity callbacks) and supplies one shared routine that matches
 * phonebook rows to social friends by name. getMatchFriendList walks a contacts cursor and folds
 * adjacent rows of the same contact or the same name. It hands each surviving row to
 * addProfileToMatchedList, which looks the name up in the friend map and asks isAlreadySynched
 * whether the stored synced contacts already hold that number.
 */
package com.norlenia.socials;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.norlenia.logger.Logger;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.SynchedContactsDao;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCommunity {

    /**
     * Access levels passed to isSessionOpened and openCommunitySession to say which permissions a
     * session must hold.
     */
    public static enum SessionStateType {
        STATE_BASIC, STATE_READ, STATE_WRITE, STATE_READ_WRITE
    }

    /**
     * Receives the result of getUserSocialProfile, either the loaded profile or an error signal.
     */
    public interface UserProfileListener {
        void onLoadComplete(UserSocialProfile user);

        void onLoadError();
    }

    /**
     * Receives the outcome of openCommunitySession; a completed load can carry a null token, as
     * FacebookProvider sends when it has no session manager.
     */
    public interface AccessTokenListener {
        void onLoadComplete(String accessToken);

        void onLoadError();
    }

    /**
     * FacebookProvider's Activity and Fragment factories pass the application context here.
     */
    protected Context mActivityContext;

    public BaseCommunity(Context context) {
        mActivityContext = context;
    }

    public abstract boolean isSessionConnected();

    public abstract boolean isSessionOpened(SessionStateType sessionStateType);

    public abstract void openCommunitySession(AccessTokenListener accessTokenListener, SessionStateType sessionStateType);

    public abstract boolean delinkCommunity();

    public abstract void getUserSocialProfile(UserProfileListener userProfileListener);

    public abstract String getFriendProfilePictureUrl(String friendUserId);

    public abstract void getSocialFriendList (Map<String, UserSocialProfile> socialFriends);

    public abstract void publishEventFeed(SocialPostObject socialPostObject);

    public abstract void publishAlbum(SocialPostObject socialPostObject, RequestListener<?> requestListener);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onSaveInstanceState(Bundle outState);

    /**
     * Returns matches keyed by phonebook contact id and closes the cursor before returning, so the
     * caller must not reuse it. Social friends are looked up by lower-cased display name, and the
     * synced-contact map is loaded once up front so every row is checked against the same
     * snapshot.
     */
    public Map<String, UserSocialProfile> getMatchFriendList(Map<String, UserSocialProfile> socialFriends, Cursor cursor) {
        Map<String, UserSocialProfile> matchFriendList = new HashMap<>();
        boolean canCompare;
        Logger.info("Contact Matched, Total phonebook contacts : " + cursor.getCount());
        Logger.info("Contact Matched, All Friends Map Size is : " + socialFriends.size());
        Map<String, UserSocialProfile> synchedContacts = new SynchedContactsDao().getSynchedContacts();
        while (cursor.moveToNext()) {
            String currentContactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            String currentName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String currentNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Set to false when another contact with the same name but a different number follows,
            // because a lookup by name cannot tell those contacts apart.
            canCompare = true;

            // Skip the following rows of the same contact with the same number and of other contacts with the same name
            while (cursor.moveToNext()) {
                String name1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String contactId1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                // Only adjacent rows are folded, and each is compared with the group's first
                // number rather than the previous row. Example: rows (1, Ana, 555), (1, Ana, 555),
                // (2, Ana, 777): the second is skipped, the third clears canCompare, so Ana is not
                // matched.
                if (currentContactId.equals(contactId1)) {
                    if (isEqual(currentNumber, number)) {
                        continue;
                    } else {
                        // Stepping back makes the outer moveToNext land on this row, so a second
                        // number of the same contact is processed as its own entry.
                        cursor.moveToPrevious();
                        break;
                    }
                } else if (!Utilities.isEmpty(currentName) && currentName.equalsIgnoreCase(name1)) {
                    // A same-named row with a matching number is skipped only while no conflicting
                    // number has been seen; once canCompare is false it stays false for the rest
                    // of the group.
                    if (canCompare && isEqual(currentNumber, number)) {
                        continue;
                    } else {
                        Logger.info("Contact Matched, Not checking : " + currentName);
                        canCompare = false;
                        continue;
                    }
                } else {
                    // A different name starts a new group, and the step back hands this row to the
                    // outer loop.
                    cursor.moveToPrevious();
                    break;
                }
            }


            // When the inner loop ran past the last row, the cursor stays after the end and the
            // outer loop stops once this row is handled.
            if (canCompare) {
                addProfileToMatchedList(currentNumber, currentName, currentContactId, synchedContacts, socialFriends, matchFriendList);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return matchFriendList;
    }
    /**
     * PhoneNumberUtils.compare matches loosely, so the same number written with different
     * formatting or separators counts as equal.
     */
    private boolean isEqual(String accContactNumber, String synContactNumber) {
        return PhoneNumberUtils.compare(accContactNumber, synContactNumber);
    }

    /**
     * True only when the synced store holds this contact id with an equivalent number; null stored
     * numbers are skipped, and a contact id missing from the store gives false.
     */
    private boolean isAlreadySynched(Map<String, UserSocialProfile> synchedContacts, String contactNumber, String name, String contactId ) {
        boolean isContactExists = false;
        UserSocialProfile synchedUserProfile = synchedContacts.get(contactId);
        if (synchedUserProfile != null) {
            ArrayList<String> synchNumberList = synchedUserProfile.getPhoneNumbers();
            boolean isNumberExists = false;
            for (int i = 0; i < synchNumberList.size(); i++) {
                String synchNumber = synchNumberList.get(i);
                if (synchNumber != null && isEqual(contactNumber, synchNumber)) {
                    isNumberExists = true;
                }
            }
            if (isNumberExists) {
                isContactExists = true;
            }
        }
        return isContactExists;
    }

    /**
     * Adds the friend only when the lower-cased name is found, the profile is not flagged
     * duplicate and the number is not already synced. The profile from socialFriends is changed in
     * place, so the caller's friend map also sees the added number and contact id.
     */
    private void addProfileToMatchedList (String currentNumber, String currentName,String currentContactId,Map<String, UserSocialProfile> synchedContacts ,Map<String, UserSocialProfile> socialFriends ,Map<String, UserSocialProfile> matchFriendList ) {
        if (socialFriends != null && currentName != null) {
            UserSocialProfile userSocialProfile = socialFriends.get(currentName.toLowerCase());
            if (userSocialProfile != null && !userSocialProfile.isDuplicate() && !isAlreadySynched(synchedContacts,currentNumber,currentName,currentContactId)) {
                Logger.info("Contact Matched, Name is : " + currentName + "  , Phone Number is : " + currentNumber);
                userSocialProfile.addPhoneNumber(currentNumber);
                userSocialProfile.setContactId(currentContactId);
                matchFriendList.put(currentContactId, userSocialProfile);
            }
        }
    }
}
