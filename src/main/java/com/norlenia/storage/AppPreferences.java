/*
 * Reads and writes single key-value pairs in the app's default SharedPreferences, fetched again
 * from the App singleton's application context on every call, so App must be initialised first.
 * Every write opens an editor and ends with apply(), which updates memory at once and saves to
 * disk in the background. Missing keys read as null for strings, false for booleans and -1 for
 * ints and longs, unless the caller passes a default.
 */
package com.norlenia.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norlenia.App;
import com.norlenia.model.User;

public class AppPreferences {

    protected static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
    }

    public static String getString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // A null value removes the key, so a later getString returns null or the given default.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * value is unboxed, so it must not be null.
     */
    public static void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * -1 is also the missing-key result, so a stored -1 cannot be told apart from no value.
     */
    public static int getInt(String key) {
        return getSharedPreferences().getInt(key, -1);
    }

    /**
     * Must not be null, since it is unboxed to long.
     */
    public static void putLong(String key, Long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static Long getLong(String key) {
        return getSharedPreferences().getLong(key, -1);
    }

    public static void removeKey(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(key, defaultValue);
    }

    public static float getFloat(String key, float defaultVal) {
        return getSharedPreferences().getFloat(key, defaultVal);
    }

    /**
     * Writes to the separate file "com.norlenia.sharedPref", not to the default preferences, so the
     * getters in this class cannot read these keys. The values are taken from the User singleton
     * at the moment of the call.
     */
    public static void createSharedPreferenceForPNVVerified() {
        SharedPreferences sharedPreferences = App.getInstance().
                getApplicationContext().
                getSharedPreferences("com.norlenia.sharedPref", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_varified", true);
        editor.putString("phone_number", User.getInstance().getPhoneNumber());
        editor.putString("user_country_code", User.getInstance().getCountryCode());
        editor.apply();
    }

    /**
     * A fixed verification or ads URL with its scheme and host replaced by the custom base URL
     * that DomainSelector stores (e.g. "http://127.0.0.1:8080") when that is set; otherwise the
     * URL as given.
     */
    public static String getServiceUrl(String url) {
        String host = getString("sp_host_custom_base");
        if (host == null || host.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return host + (path < 0 ? "" : url.substring(path));
    }

    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }
}
