/*
 * Keeps the Open UDID in a static field. sync loads it from private preferences, or creates and
 * stores it; getOpenUDID only returns the cached value, so sync must run first.
 */
package com.elravo.helpers.udid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Open UDID: a random 64-bit hex id, made once and kept in the application's preferences.
 */
public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String KEY_OPEN_UDID = "openudid";

	private static String mOpenUDID = null;

	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mOpenUDID = prefs.getString(KEY_OPEN_UDID, null);
		if (mOpenUDID == null) {
			// Long.toHexString writes no leading zeros and treats negatives as unsigned, so the id
			// has 1 to 16 characters: 255 gives ff, and -1 gives sixteen f.
			mOpenUDID = Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString(KEY_OPEN_UDID, mOpenUDID).commit();
		}
	}

	/**
	 * @return the id, or null before sync
	 */
	public static String getOpenUDID() {
		return mOpenUDID;
	}
}
