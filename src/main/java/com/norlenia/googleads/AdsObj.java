/*
 * Holds the settings of one ad zone. The package-private constructor reads them once from a JSON
 * object, and plain getters and setters expose them afterwards.
 */
package com.norlenia.googleads;

import org.json.JSONObject;

/**
 * Data for a single ad zone
 * <p/>
 * Ad data format
 * <p/>
 * {
 * "gaduId"        : "ca-app-pub-0000000000000000/0000000000",
 * "conectiontype" : 0,
 * "isenable"      : true,
 * "click_count"   : 0,
 * "position"      : 0
 * "log"           : false
 * }
 */
public class AdsObj {

    /**
     * Each field starts at the value the constructor's opt* calls fall back to for a missing key:
     * empty text, 0 or false.
     */
    private String gaduID = "";
    private int connectionType = 0;
    private boolean isenable = false;
    private int click_count = 0;
    private int position = 0;
    private boolean log = false;

    public String getGaduID() {
        return gaduID;
    }

    public void setGaduID(String gaduID) {
        this.gaduID = gaduID;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isIsenable() {
        return isenable;
    }

    public void setIsenable(boolean isenable) {
        this.isenable = isenable;
    }

    public int getClick_count() {
        return click_count;
    }

    public void setClick_count(int click_count) {
        this.click_count = click_count;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public boolean getLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }


    /**
     * Reads every key with optString, optInt or optBoolean, so a missing key or a value of the
     * wrong type never throws and yields "", 0 or false instead. The connectionType key is spelled
     * "conectiontype", as in the format above, and must stay that way to be found.
     */
    AdsObj(JSONObject jsonObject) {

        setGaduID(jsonObject.optString("gaduId"));
        setConnectionType(jsonObject.optInt("conectiontype"));
        setIsenable(jsonObject.optBoolean("isenable"));
        setClick_count(jsonObject.optInt("click_count"));
        setPosition(jsonObject.optInt("position"));
        setLog(jsonObject.optBoolean("log"));
    }
}
