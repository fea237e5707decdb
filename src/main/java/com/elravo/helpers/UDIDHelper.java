/*
 * Gives the library's own persistent device id and the Wi-Fi MAC address. The id is read from
 * private preferences; on first use a random UUID is generated and stored there.
 */
package com.elravo.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.UUID;

public class UDIDHelper {
	private static final String PREFS_NAME = "UDIDHelper";
	private static final String KEY_CUSTOM_UDID = "custom_udid";

	/**
	 * The library's own device id: made once and kept in the application's preferences.
	 */
	public static synchronized String getCustomUDID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String udid = prefs.getString(KEY_CUSTOM_UDID, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_CUSTOM_UDID, udid).commit();
		}
		return udid;
	}

	/**
	 * @return the Wi-Fi MAC address, or "" when it can't be read
	 */
	public static String getMac(Context context) {
		try {
			// Any exception, from the service lookup or from the read, gives the empty result
			// below.
			WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
