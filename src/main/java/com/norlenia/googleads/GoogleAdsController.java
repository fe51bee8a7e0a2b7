/*
 * Fetches an ads configuration JSON for a country code and loads its per-provider placement
 * settings into the AdsProvider singleton. The network path runs executeAdsConfigurationFetchAPI,
 * then the Volley success listener, then parseAndSaveResponseIfRequired, which may pass the raw
 * text to AdsProvider.saveAds and then parses it with parseAds. The offline path, loadAdsData,
 * reads a JSON file from app storage and feeds the same parseAds. Both paths share state only
 * through AdsProvider, whose stored version decides whether a fresh response is saved.
 */
package com.norlenia.googleads;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlenia.App;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAdsController {

    /**
     * Builds a GET request from the country code, routes the URL through
     * AppPreferences.getServiceUrl and adds it to the shared plain Volley queue. The method
     * returns at once; the response is handled later through the listeners.
     */
    public void executeAdsConfigurationFetchAPI(Context context, String countryCode) {
        String url = AppPreferences.getServiceUrl("https://ads-config.example/ads.php?cc=" + countryCode);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null body is ignored, and the error listener does nothing, so a failed
                        // fetch changes no ads state.
                        if (response != null) {
                            parseAndSaveResponseIfRequired(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("key", "YOUR_API_KEY");
                return headers;
            }
        };
        AppRequestQueue.getInstance().getPlainRequestQueue().add(stringRequest);
    }

    /**
     * The version check must run before parseAds, because parseAds overwrites AdsProvider's
     * version with the response's own. Reversed, the comparison would always see equal versions
     * and never save. Example: stored "3", response "4" gives not equal, so the response is saved,
     * then parseAds sets "4". The response is parsed even when its version matches the stored one.
     */
    private void parseAndSaveResponseIfRequired(String response) {
        String runningVersion = parseJsonForVersion(response);
        if (isNewerVersion(runningVersion)) {
            AdsProvider.saveAds(App.getInstance().getApplicationContext(), response);
        }
        parseAds(response);
    }

    public static final String TAG_BANNER = "GBAD";
    public static final String TAPSELL_TAG_BANNER = "TSBAD";

    public static final String TAG_NATIVE = "GNAD";
    public static final String TAG_INTERSTITIAL = "GITAD";
    public static final String TAPSELL_TAG_INTERSTITIAL = "TSITAD";
    public static final String TAG_DFP = "GoogleAds";
    public static final String TAG_TAPSELL_ADS = "TapsellAds";

    //common in all
    public static final String TAG_GOOGLE_AD_ID = "gaduId";
    public static final String TAG_IS_ENABLE = "isenable";
    /**
     * TAG_VERSION is the only constant in this block that this class reads; it names the top-level
     * version key of the configuration JSON.
     */
    public static final String TAG_VERSION = "version";
    public static final String TAG_LIST_ADS = "listAdsTags";
    public static final String TAG_CONN_TYPE = "conectiontype";
    public static final String TAG_CLICK_COUNT = "click_count";
    public static final String TAG_POSITION = "position";


    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this nested class,
     * lazily and once, with no explicit locking.
     */
    private static class GoogleAdsControllerHolder {
        public static GoogleAdsController instance = new GoogleAdsController();
    }

    public static GoogleAdsController getInstance() {
        return GoogleAdsControllerHolder.instance;
    }

    /**
     * Returns null when the text is not valid JSON or has no top-level version key. isNewerVersion
     * then compares a stored version against null; equals(null) is false, so such a response
     * always counts as newer.
     */
    private String parseJsonForVersion(String adsJson) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(adsJson);
        } catch (Exception e) {
            return null;
        }
        try {
            if (jsonObj.has(TAG_VERSION)) {
                return jsonObj.getString(TAG_VERSION);
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * For each name in Constants.adsProviders found at the top level, builds one AdsObjParent with
     * a fixed set of placement keys. Single placements are wrapped in AdsObj, even when
     * optJSONObject returns null for a missing key. List placements are passed as the raw
     * JSONArray, or null. The local list that is returned is not filled here.
     */
    private List<AdsObjParent> parseAds(String adsJson) {
        List<AdsObjParent> listAdsTags = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(adsJson);
            // Runs only after the JSON parsed, so malformed text leaves the previous provider
            // lists in place.
            AdsProvider.getInstance().clearAdsList();
            for (String providerName : Constants.adsProviders) {
                if (jsonObj.has(providerName)) {
                    AdsObjParent adsObjParent = new AdsObjParent();
                    // getJSONObject throws when a provider's value is not an object. The outer
                    // catch then ends the loop, keeping the providers already added in this call.
                    JSONObject providerJson = jsonObj.getJSONObject(providerName);
                    // optString never returns null, so AdsProvider gets a non-null version here
                    // even when the key is absent.
                    AdsProvider.getInstance().setVersion(jsonObj.optString(TAG_VERSION));
                    adsObjParent.setAdsName(providerName);
                    adsObjParent.putAds("home-calllog-bottom", new AdsObj(providerJson.optJSONObject("home-calllog-bottom")));
                    adsObjParent.putAds("home-calllog-list", providerJson.optJSONArray("home-calllog-list"));
                    adsObjParent.putAds("home-searchby-bottom", new AdsObj(providerJson.optJSONObject("home-searchby-bottom")));
                    adsObjParent.putAds("home-searchby-list", providerJson.optJSONArray("home-searchby-list"));
                    adsObjParent.putAds("home-blockview-bottom", new AdsObj(providerJson.optJSONObject("home-blockview-bottom")));
                    adsObjParent.putAds("home-blockview-list", providerJson.optJSONArray("home-blockview-list"));
                    adsObjParent.putAds("home-video", new AdsObj(providerJson.optJSONObject("home-video")));
                    adsObjParent.putAds("phonebook-bottom", new AdsObj(providerJson.optJSONObject("phonebook-bottom")));
                    adsObjParent.putAds("phonebook-list", providerJson.optJSONArray("phonebook-list"));
                    adsObjParent.putAds("search-header", new AdsObj(providerJson.optJSONObject("search-header")));
                    adsObjParent.putAds("search-list", providerJson.optJSONArray("search-list"));
                    adsObjParent.putAds("search-interstitial", new AdsObj(providerJson.optJSONObject("search-interstitial")));
                    adsObjParent.putAds("missedcallpopup-bottom", new AdsObj(providerJson.optJSONObject("missedcallpopup-bottom")));
                    adsObjParent.putAds("callpopup-bottom", new AdsObj(providerJson.optJSONObject("callpopup-bottom")));
                    adsObjParent.putAds("profile", new AdsObj(providerJson.optJSONObject("profile")));
                    adsObjParent.putAds("profile-interstitial", new AdsObj(providerJson.optJSONObject("profile-interstitial")));
                    AdsProvider.getInstance().addProviders(adsObjParent);
                }
            }
        } catch (Exception e) {
        }
        return listAdsTags;
    }

    /**
     * A null stored version means nothing has been loaded yet, so any response counts as newer.
     * Otherwise any difference counts, not numeric order: stored "2" against received "1" still
     * returns true.
     */
    private boolean isNewerVersion(String runningVersion) {
        if (AdsProvider.getInstance().getVersion() == null) {
            return true;
        }
        return !AdsProvider.getInstance().getVersion().equals(runningVersion);
    }

    /**
     * The file name embeds GoogleAdUtil.AD_API_VERSION, so each API version reads its own file.
     * Lines are joined without separators. Returns true once non-empty text was read, even if
     * parseAds then fails inside. A missing or unreadable file is caught and printed, and an empty
     * file returns false.
     */
    public Boolean loadAdsData() {
        boolean isSuccess = false;
        StringBuilder content = new StringBuilder();
        File file = new File(App.getInstance().getApplicationContext().getFilesDir(), "ads_content_v" + GoogleAdUtil.AD_API_VERSION + ".json");
        // try-with-resources closes the reader on every exit, including the exception path.
        try (BufferedReader bf = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = bf.readLine()) != null) {
                content.append(line);
            }
            String localAdsData = content.toString();
            if (localAdsData != null && localAdsData.length() > 0) {
                parseJsonForVersion(localAdsData);
                isSuccess = true;
                parseAds(localAdsData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

}
