/*
 * Marked deprecated, this class offers the same static get and put helpers as AppPreferences, but
 * over the private preferences file know_caller_preferences rather than the default one. Keys
 * written through one class are therefore not visible through the other. Writes use apply(),
 * putString with null removes the key, and missing keys read as null, false or -1. It has no float
 * accessors and no boolean getter that takes a default.
 */
package com.norlenia.storage;

import android.content.SharedPreferences;

import com.norlenia.App;

@Deprecated
public class HellowPreferences {

    private static final String PREFERENCES_BASENAME = "know_caller_preferences";

    protected static SharedPreferences getSharedPreferences() {
        return App.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES_BASENAME, 0);
    }

    public static String getString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * value is unboxed, so null is not accepted.
     */
    public static void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * -1 is also the missing-key result, so a stored -1 looks the same as an absent key.
     */
    public static int getInt(String key) {
        return getSharedPreferences().getInt(key, -1);
    }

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
}
