/*
 * Holds package constants and resolves a private folder for ad files. AD_API_VERSION is part of
 * the file name that AdsProvider.saveAds writes. The remaining string constants name ad zones.
 */
package com.norlenia.googleads;

import android.content.Context;

import com.norlenia.logger.Logger;

import java.io.File;

public class GoogleAdUtil {
    private static final String TAG = GoogleAdUtil.class.getSimpleName();
    /**
     * Changing this changes the saved file name, so saveAds writes a new file and leaves any file
     * saved under the old version in place.
     */
    public static final int AD_API_VERSION = 1;
    private static final String INTERNAL_STORAGE_ADS_FOLDER_NAME = "ads";
    public static final String GOOGLE_BANNER_AD_ZONE_CALL_POPUP_BANNER = "callPopup-banner";
    public static final String GOOGLE_BANNER_AD_ZONE_MISS_CALL_POPUP_BANNER = "missedCallPopup-banner";
    public static final String GOOGLE_BANNER_AD_ZONE_PHONEBOOK_LIST = "phoneBookList-banner";
    public static final String GOOGLE_BANNER_AD_ZONE_BLOCK_SCREEN_TAB_BANNER = "blockScreenTab-banner";
    public static final String GOOGLE_BANNER_AD_ZONE_SEARCH_SCREEN_BANNER = "searchScreen-banner";
    public static final String GOOGLE_INTERSTITIAL_AD_ZONE_SEARCH_SCREEN = "searchScreen-interstitial";
    public static final String GOOGLE_INTERSTITIAL_AD_ZONE_PROFILE_SCREEN = "profileScreen-interstitial";
    public static final String GOOGLE_NATIVE_AD_ZONE_SEARCH_HISTORY_LIST = "searchHistoryList-native";
    public static final String GOOGLE_NATIVE_AD_ZONE_CALL_LOG_LIST = "callLogList-native";
    public static final String GOOGLE_NATIVE_AD_ZONE_CONTACT_SEARCH_HISTORY_LIST = "contactSearchList-native";
    public static final String TAPSELL_BANNER_AD_ZONE = "TSBAD1";

    /**
     * Returns the folder path with a trailing separator, so a file name can be appended directly.
     * It logs a warning and returns null when the context is null or getDir yields null.
     * Context.getDir creates the folder if needed and prefixes its name with "app_".
     */
    public static String getAdsFolderAbsolutePath(Context context) {
        if(context == null){
            Logger.warn("Context is null. Returning null");
            return null;
        }
        File dir = context.getDir(INTERNAL_STORAGE_ADS_FOLDER_NAME, Context.MODE_PRIVATE);
        if(dir==null){
            Logger.warn("Ad Folder is null. Returning null");
            return null;
        } else {
            return dir.getAbsolutePath() + File.separator;
        }
    }
}
