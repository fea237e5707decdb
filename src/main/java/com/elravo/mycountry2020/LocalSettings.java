/*
 * Reads and writes int and String values in the private SharedPreferences file "MCSettings",
 * opened through SDLActivity.mSingleton on every call. Any exception is logged and swallowed, so
 * the getters fall back to the caller's default and the setters do nothing. Int and String values
 * share one key space per name.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {
    /**
     * Returns defaultValue when the key is absent or any exception occurs, such as a missing
     * singleton or a key stored with another type (ClassCastException).
     */
    public static int GetSetting(String settingname, int defaultValue) {
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
            return prefs.getInt(settingname, defaultValue);
        } catch (Exception e) {
            IntLog.d("MC", "Save param failed: " + e.toString());
        }
        return defaultValue;
    }

    public static String GetSetting(String settingname, String defaultValue) {
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
            return prefs.getString(settingname, defaultValue);
        } catch (Exception e) {
            IntLog.d("MC", "Save param failed: " + e.toString());
        }
        return defaultValue;
    }

    public static void SetSetting(String settingname, int value) {
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(settingname, value);
            // commit writes synchronously, so the value is stored when this returns; its boolean
            // result is ignored.
            editor.commit();
        } catch (Exception e) {
            IntLog.d("MC", "Save param failed: " + e.toString());
        }
    }

    public static void SetSetting(String settingname, String value) {
        try {
            SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(settingname, value);
            // Same as the int setter: a synchronous commit whose result is not checked.
            editor.commit();
        } catch (Exception e) {
            IntLog.d("MC", "Save param failed: " + e.toString());
        }
    }
}
