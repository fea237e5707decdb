/*
 * Collects device facts (locale, build, screen, network state, advertising and Android ids, the
 * fzudid) and turns the static ones into the JSON text built by getDeviceInfo. The methods read
 * system state afresh on each call and keep nothing between calls. getAdvertId and getFzudid may
 * block, so they belong off the main thread. The orientation helpers only classify ActivityInfo
 * constants.
 */
package com.elravo.fzmobile.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzUdidException;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the overlay tells its server about the device.
 */
public final class DeviceInfo {

	private static final Logger LOG = Logger.getLogger("DeviceInfo");

	private DeviceInfo() {
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getLocale() {
		// Locale.toString joins language and country with an underscore, e.g. "en_US" for English
		// in the US.
		return Locale.getDefault().toString();
	}

	/**
	 * @return brand and model joined by one space
	 */
	public static String getModel() {
		return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Blocks while asking Play services: not for the UI thread.
	 * @return the advertising id, or null when it can't be had
	 */
	public static String getAdvertId(Context context) {
		try {
			// Catching Error as well as Exception means a Play services library that is missing or
			// failing at run time yields null instead of a crash.
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (info != null) {
				return info.getId();
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Can't get advertising info");
		} catch (Error e) {
			LOG.log(Level.WARNING, "Can't get advertising info");
		}
		return null;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Waits until FzUDIDManager has looked for the fzudid.
	 * @return the fzudid, or null when there is none yet
	 */
	public static String getFzudid() {
		// Blocks the caller until the manager is ready, and an FzUdidException from getUdid is
		// turned into null.
		FzUDIDManager.waitUntilInitialized();
		try {
			return FzUDIDManager.getUdid();
		} catch (FzUdidException e) {
			return null;
		}
	}

	public static String getReadyUdid() {
		return getFzudid();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and no active network both give false, and so does a network that exists
		// but is still connecting.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean getConnectionState(Context context) {
		return isNetworkAvailable(context);
	}

	/**
	 * @return JSON text: model, os, osVersion, sdkVersion, language, locale, screen size and density
	 */
	public static String getDeviceInfo(Context context) {
		// Pixel sizes follow the current orientation, so width and height swap when the device
		// turns.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			return new JSONObject()
					.put("model", getModel())
					.put("os", "android")
					.put("osVersion", getOsVersion())
					.put("sdkVersion", Constants.VERSION)
					.put("language", getLanguage())
					.put("locale", getLocale())
					.put("width", metrics.widthPixels)
					.put("height", metrics.heightPixels)
					.put("density", metrics.densityDpi)
					.toString();
		} catch (JSONException e) {
			LOG.log(Level.SEVERE, "JSON serialization error", e);
			// Callers get null rather than partial JSON.
			return null;
		}
	}

	/**
	 * @param orientation requested orientation of an activity (ActivityInfo.SCREEN_ORIENTATION_*)
	 * @return true if the activity may be turned to portrait
	 */
	public static boolean supportsPortrait(int orientation) {
		// Only the four landscape-locked values rule portrait out. Anything else, e.g.
		// SCREEN_ORIENTATION_UNSPECIFIED or SCREEN_ORIENTATION_SENSOR, counts as allowing it.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
			return false;
		default:
			return true;
		}
	}

	/**
	 * @param orientation requested orientation of an activity (ActivityInfo.SCREEN_ORIENTATION_*)
	 * @return true if the activity may be turned to landscape
	 */
	public static boolean supportsLandscape(int orientation) {
		// Mirrors supportsPortrait: only portrait-locked values return false, so an activity with
		// no lock supports both orientations.
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
			return false;
		default:
			return true;
		}
	}
}
