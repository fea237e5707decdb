/*
 * Static device and network queries: the clock in seconds, connectivity, a local IP address, the
 * carrier name and a root check. Each call reads the system afresh, and nothing is cached or
 * shared between calls.
 */
package com.elravo.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class CommonHelper {

	/**
	 * @return the current unix time in seconds
	 */
	public static long getCurrentUnixTime() {
		// Integer division drops the milliseconds, so 12999 ms gives 12.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * True when there is an active network.
	 */
	public static boolean checkInternetConnection(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Any exception while asking the system counts as no connection.
			return activeNetwork != null && activeNetwork.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the first address of this device that is not a loopback one (IPv4 or IPv6), or ""
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					// The equality selects by address family: with useIPv4 false, only addresses
					// that are not Inet4Address match. The first match over all interfaces wins.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String host = addr.getHostAddress();
						// A zone suffix is cut off, so fe80::1%wlan0 becomes fe80::1.
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String getCarrierName(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	/**
	 * True for a test-keys build or when an su binary is present.
	 */
	public static boolean isRooted() {
		// Build.TAGS may be null, hence the check before contains.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
