/*
 * Groups one ad provider's zone settings under a name. Single AdsObj entries keyed by zone go in
 * one map, and lists of AdsObj built from a JSON array go in a second map. The two maps are
 * separate, so a zone stored with one putAds overload is found only by the matching getDataObj or
 * getDataList.
 */
package com.norlenia.googleads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parent class for All the Ads Data
 * <p/>
 */
public class AdsObjParent {

    private String AdsName;

    private HashMap<String, AdsObj> adsData = new HashMap<>();
    private HashMap<String, List<AdsObj>> adsDataList = new HashMap<>();

    public void putAds(String key, AdsObj adsObj) {
        adsData.put(key, adsObj);
    }

    public void setAdsName(String AdsName) {
        this.AdsName = AdsName;
    }

    public String getAdsName() {
        return AdsName;
    }

    /**
     * Builds a fresh list from the array and replaces any list already stored under the key. An
     * element that is not a JSON object is printed and skipped, so the list can be shorter than
     * the array and later positions shift down.
     */
    public void putAds(String key, JSONArray adsObj) {

        List<AdsObj> childObj = new ArrayList<>();
        for (int i = 0; i < adsObj.length(); i++) {
            try {
                childObj.add(new AdsObj(adsObj.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adsDataList.put(key, childObj);
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers alter this object.
     */
    public HashMap<String, AdsObj> getDataObj() {
        return adsData;
    }

    /**
     * Returns null when nothing was put under the key with the single-object putAds.
     */
    public AdsObj getDataObj(String key) {
        return adsData.get(key);
    }

    public HashMap<String, List<AdsObj>> getDataList() {
        return adsDataList;
    }

    public List<AdsObj> getDataList(String key) {
        return adsDataList.get(key);
    }

}
