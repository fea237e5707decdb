/*
 * Computes the ODIN-1 id from ANDROID_ID, and every failure gives an empty string.
 */
package com.elravo.helpers.udid;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * ODIN-1: the SHA-1 (hex) of the device's ANDROID_ID.
 */
public class ODIN {

	public static String getODIN1(Context context) {
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// An absent ANDROID_ID also gives an empty string.
			if (androidId == null) {
				return "";
			}
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("iso-8859-1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The 20 SHA-1 bytes become 40 hex characters; b & 0xff turns a negative byte such
				// as -1 into 255, which is printed as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
