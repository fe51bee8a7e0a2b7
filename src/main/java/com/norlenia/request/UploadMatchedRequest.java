/*
 * Uploads the user's linked-source tokens and the phone numbers of matched social contacts through
 * SocialUploadService in one JSON body. getMatchedFriendsJSON builds that body from the user's own
 * number, the source list, and one images entry per valid phone number of each matched profile.
 * execute sends it and maps the boolean result to a completion or an error callback.
 */
package com.norlenia.request;

import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.services.social.SocialUploadService;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.ui.social.SocialAccountsScreen;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request class for social upload (uploading profile pic).
 */
public class UploadMatchedRequest extends Request {

    /**
     * Each source becomes one tokens entry holding its value and source fields.
     */
    private List<SocialAccountsScreen.UploadSourceModel> mSourceList;
    private Map<String, UserSocialProfile> mMatchContactList;
    /**
     * JSON keys of the upload body. The phone_number and source keys are reused at the top level,
     * in tokens entries and in images entries.
     */
    private String PHONE_NUMBER = "phone_number";
    private String TOKENS = "tokens";
    private String VALUE = "value";
    private String SOURCE = "source";
    private String SICIAL_ID = "id";
    private String IMAGES = "images";
    private String AVATAR_URL = "url";
    private String THUMBNAIL_URL = "thumbnail";

    public UploadMatchedRequest(List<SocialAccountsScreen.UploadSourceModel> sourceList,
                                Map<String, UserSocialProfile> matchedList, RequestListener<?> requestListener) {
        super(requestListener);
        mMatchContactList = matchedList;
        mSourceList = sourceList;
    }

    /**
     * If building the body failed, nothing is sent and the listener is not called. The upload
     * result is logged and handed to the listener.
     */
    @Override
    public void execute() {
        JSONObject jSonObject = getMatchedFriendsJSON();
        if (jSonObject != null) {
            SocialUploadService socialUploadService = new SocialUploadService();
            boolean isSocialContactsUploaded = socialUploadService
                    .uploadSocialContactsImage(jSonObject);
            Logger.info("Social matched contacts uploaded : " + isSocialContactsUploaded);
            if (listener != null) {
                if (isSocialContactsUploaded) {
                    listener.onRequestComplete(null);
                } else {
                    listener.onResponseError(null);
                }
            }
        }
    }

    /**
     * Converting Matched Friend details into JSONObject
     *
     * @return JSONObject
     */
    private JSONObject getMatchedFriendsJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The user's own number goes into the body without a leading plus.
            jsonObject.put(PHONE_NUMBER,
                    Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
            JSONArray sourceArray = new JSONArray();
            for (int sourceIterator = 0; sourceIterator < mSourceList.size(); sourceIterator++) {
                SocialAccountsScreen.UploadSourceModel sourceDetails =mSourceList.get(sourceIterator);
                JSONObject sourceElement = new JSONObject();
                sourceElement.put(VALUE, sourceDetails.value);
                sourceElement.put(SOURCE, sourceDetails.source);
                sourceArray.put(sourceElement);
            }
            jsonObject.put(TOKENS, sourceArray);
            Iterator<UserSocialProfile> iterator = mMatchContactList.values().iterator();
            JSONArray imagesArray = new JSONArray();
            while (iterator.hasNext()) {
                UserSocialProfile matchedDetails = iterator.next();
                ArrayList<String> phoneNumbers = matchedDetails.getPhoneNumbers();
                // A profile with several valid numbers yields one images entry per number, each
                // repeating its id and source. A profile with no valid numbers adds nothing.
                for (int phoneNumIterator = 0; phoneNumIterator < phoneNumbers.size(); phoneNumIterator++) {
                    String phoneNumber = phoneNumbers.get(phoneNumIterator);
                    // Numbers are validated and normalized against the user's country code before
                    // the plus is stripped, so each entry holds the normalized form.
                    if (Utilities.isValidNumber(phoneNumber, User.getInstance().getCountryCode())) {
                        JSONObject mSocialArrayObject = new JSONObject();
                        mSocialArrayObject.put(SICIAL_ID, matchedDetails.getUserId());
                        phoneNumber = Utilities.getNormalizedNumber(phoneNumber, User.getInstance()
                                .getCountryCode());
                        mSocialArrayObject.put(PHONE_NUMBER,
                                Utilities.removePlusFromPhoneNo(phoneNumber));
                        String sourceType = matchedDetails.getSourceType();
                        mSocialArrayObject.put(SOURCE, sourceType);
                        // Only FACEBOOK_V2 entries carry the avatar and thumbnail URLs; entries
                        // from other sources send only id, number and source.
                        if ("FACEBOOK_V2".equals(sourceType)) {
                            mSocialArrayObject.put(AVATAR_URL, matchedDetails.getAvatarUrl());
                            mSocialArrayObject
                                    .put(THUMBNAIL_URL, matchedDetails.getThumbnailUrl());
                        }
                        imagesArray.put(mSocialArrayObject);
                    }
                }
            }
            jsonObject.put(IMAGES, imagesArray);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }
}
