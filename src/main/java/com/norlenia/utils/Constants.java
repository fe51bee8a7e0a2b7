package com.norlenia.utils;

import android.Manifest;
import android.os.Build;

import com.norlenia.googleads.GoogleAdsController;

import java.util.Arrays;
import java.util.List;

/**
 * Permission sets the screens ask for, the Facebook permissions, and the ads providers.
 */
public class Constants {

    /**
     * Asked on the home screen and before registering: reading, writing and cleaning the call log,
     * the ringing number, calling back, and ending a blocked call (ANSWER_PHONE_CALLS, kept only
     * where the platform has it: API 26 and later).
     */
    public static final String[] PERMISSIONS_LOGS = Arrays.copyOf(new String[]{Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS},
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 5 : 4);

    public static final String[] PERMISSION_CONTACT = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    /**
     * For reading the verification code from the incoming SMS.
     */
    public static final String[] PERMISSON_SMS = {Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS};

    /**
     * For taking or picking the avatar and cropping it through a file.
     */
    public static final String[] PERMISSION_CAMERA_N_STORAGE = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The profile (id, names), its gender, and the friends list read from /me/taggable_friends.
     */
    public static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList("public_profile",
            "user_gender", "user_friends");

    /**
     * Posting stories and photos.
     */
    public static final List<String> FACEBOOK_PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Provider keys of the ads configuration, in the order AdsProvider's indices use: Google
     * first, Tapsell second.
     */
    public static final String[] adsProviders = {GoogleAdsController.TAG_DFP,
            GoogleAdsController.TAG_TAPSELL_ADS};
}
