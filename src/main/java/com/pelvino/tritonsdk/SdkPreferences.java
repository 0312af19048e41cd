/*
 * Static wrapper around a private SharedPreferences file named "sdk" for storing simple typed
 * values. init must run before any other call, since every method uses the prefs field it sets.
 * Writes go through apply, so they reach memory at once and disk in the background.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.SharedPreferences;

public final class SdkPreferences {


    public static final String TAG = "av";

    private static SharedPreferences prefs;
    private static Context appContext;

    private SdkPreferences() {
    }

    public static void init(Context context) {
        appContext = context;
        prefs = appContext.getSharedPreferences("sdk", Context.MODE_PRIVATE);
    }

    public static void remove(String key) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.remove(key);
        editPrefs.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * Appending "" turns a null value into the stored text "null".
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value + "");
        edit.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * The getters return the default instead of throwing, which covers a key stored under another
     * type or prefs not yet initialised; the put methods have no such guard.
     */
    public static int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static long getLong(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static String getString(String key, String defValue) {
        try {

            return prefs.getString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }
}
