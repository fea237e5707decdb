/*
 * Keeps the application's id for its user in a static field backed by private preferences;
 * setUserUDID changes only memory until saveCustomUdid writes it.
 */
package com.elravo.helpers.udid;

import android.content.Context;

/**
 * The id that the application gives its user (custom_udid), kept in the application's preferences.
 */
public class UserUDID {
	private static final String PREFS_NAME = "userudid_prefs";
	private static final String KEY_USER_UDID = "user_udid";

	private static String mUserUDID = null;

	public static void setUserUDID(String udid) {
		mUserUDID = udid;
	}

	public static void saveCustomUdid(Context context) {
		// A null id is stored as an empty string.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_USER_UDID, mUserUDID == null ? "" : mUserUDID).commit();
	}

	public static String getUserUDID(Context context) {
		// Loads only once: after the first read the field holds at least an empty string, so later
		// calls skip preferences unless setUserUDID(null) is called.
		if (mUserUDID == null) {
			mUserUDID = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER_UDID, "");
		}
		return mUserUDID;
	}
}
