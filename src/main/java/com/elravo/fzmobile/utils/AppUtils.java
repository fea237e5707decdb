/*
 * Checks whether a package is on the device and launches another app or a link through Android
 * intents. Each call works alone from the given Context and keeps no shared state. A missing app
 * or handler comes back as false or a log entry.
 */
package com.elravo.fzmobile.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Other applications: is one installed, start one, open a link.
 */
public final class AppUtils {

	private static final Logger LOG = Logger.getLogger("AppUtils");

	private AppUtils() {
	}

	/**
	 * Asks the PackageManager for the package's info with no extra flags, and
	 * NameNotFoundException means the package is absent. A null or empty name returns false
	 * without asking.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return isPackageInstalled(context, packageName);
	}

	/**
	 * Starts the application of the given package.
	 * @return false when it is not installed or can't be started
	 */
	public static boolean startApplication(Context context, String packageName) {
		// This is null when the package is not installed or has no launcher activity, so both
		// cases return false before any start is tried.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		try {
			// Needed because the context may be an Application or a Service: starting an activity
			// from a non-activity context without a new task fails.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openExternalUrl(Context context, String url) {
		try {
			// A missing handler is logged, not thrown, so the caller never learns whether the link
			// opened.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LOG.log(Level.SEVERE, "No application opens " + url, e);
		}
	}

	/**
	 * @return the Android id of the device
	 */
	public static String getDeviceId(Context context) {
		// Gives the same value as DeviceInfo.getAndroidId.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
