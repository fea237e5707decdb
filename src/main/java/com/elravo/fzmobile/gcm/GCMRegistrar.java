/*
 * Checks that the device and manifest can use Google Cloud Messaging, and asks
 * GoogleCloudMessaging for a registration id or its removal on a background thread. The
 * registration state lives in a private preferences file. Each request's answer is packed into a
 * REGISTRATION intent carrying registration_id, unregistered or error. That intent is handed to
 * GCMBroadcastReceiver.startService, so callers get results through that path and never from the
 * method they called. register resets the stored backoff before asking, and every preference write
 * uses commit, so a read right after a write sees the new value.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registration with Google Cloud Messaging. The registration id and the registered-on-server flag are kept in
 * preferences; the messaging service's answers reach GCMIntentService through GCMBroadcastReceiver.
 */
public final class GCMRegistrar {
	/**
	 * Permission a receiver must require to be counted by checkManifest; the two action names
	 * after it are the ones checkReceiver resolves and the ones the answers are sent as.
	 */
	public static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String INTENT_RETRY = "com.elravo.fzmobile.gcm.intent.RETRY";

	/**
	 * Name of the preferences file that holds the three keys below; all reads and writes go
	 * through prefs().
	 */
	private static final String PREFS = "com.elravo.fzmobile.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";
	private static final String KEY_BACKOFF = "backoff";
	/**
	 * Backoff in milliseconds that register stores, and that getBackoff returns when none was
	 * stored.
	 */
	private static final int DEFAULT_BACKOFF_MS = 3000;

	/**
	 * Throws, so even a reflective call cannot create an instance; every member is static.
	 */
	private GCMRegistrar() {
		throw new UnsupportedOperationException();
	}

	public static void checkDevice(Context context) {
		// API level 8 is the lowest accepted; anything below fails at once, with the actual level
		// in the message.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/**
	 * Throws IllegalStateException unless the manifest defines the package's C2D_MESSAGE permission and
	 * declares receivers, guarded by the GCM send permission, for registration answers and messages.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			// Only existence matters here: a missing permission surfaces as NameNotFoundException
			// and is turned into IllegalStateException.
			pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		ActivityInfo[] receivers;
		try {
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
			receivers = info.receivers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		// Names of receivers guarded by the GCM send permission. receivers is null when the
		// package declares none, which leads to the empty-set error below.
		Set<String> allowed = new HashSet<String>();
		if (receivers != null)
			for (ActivityInfo receiver : receivers)
				if (PERMISSION_GCM_INTENTS.equals(receiver.permission))
					allowed.add(receiver.name);
		if (allowed.isEmpty())
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
		// Each action must resolve to one of the allowed receivers; a single receiver may serve
		// both.
		checkReceiver(context, allowed, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		checkReceiver(context, allowed, INTENT_FROM_GCM_MESSAGE);
	}

	private static void checkReceiver(Context context, Set<String> allowed, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// Limiting the intent to this package keeps receivers of other apps from satisfying the
		// check.
		List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
		for (ResolveInfo receiver : found)
			if (allowed.contains(receiver.activityInfo.name))
				return;
		throw new IllegalStateException("No receiver for action " + action + " with permission " + PERMISSION_GCM_INTENTS);
	}

	/** Asks the messaging service for a registration id; the answer reaches GCMIntentService.onRegistered or onError. */
	public static void register(Context context, String... senderIds) {
		// Resetting to the default first means a new registration never starts from a backoff
		// grown by earlier attempts.
		setBackoff(context, DEFAULT_BACKOFF_MS);
		requestToken(context, senderIds);
	}

	static void requestToken(Context context, final String... senderIds) {
		// The application context outlives the caller, so the thread holds no reference to an
		// activity.
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				Intent answer = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
				try {
					// register blocks on the network, which is why this runs on its own thread; a
					// successful id travels in the registration_id extra.
					answer.putExtra("registration_id", GoogleCloudMessaging.getInstance(app).register(senderIds));
				} catch (IOException e) {
					// Only IOException is caught; its message, which may be null, becomes the
					// error extra.
					answer.putExtra("error", e.getMessage());
				}
				// Success and failure are delivered the same way, so the receiving side tells them
				// apart only by the extras.
				GCMBroadcastReceiver.startService(app, answer);
			}
		}, "GCMRegistrar").start();
	}

	public static void unregister(Context context) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				Intent answer = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
				try {
					GoogleCloudMessaging.getInstance(app).unregister();
					// The unregistered extra carries the package name and marks this answer as an
					// unregistration rather than a new id.
					answer.putExtra("unregistered", app.getPackageName());
				} catch (IOException e) {
					answer.putExtra("error", e.getMessage());
				}
				GCMBroadcastReceiver.startService(app, answer);
			}
		}, "GCMRegistrar").start();
	}

	public static String getRegistrationId(Context context) {
		// Returns an empty string when no id has been stored.
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		// Any non-empty stored id counts as registered.
		return !TextUtils.isEmpty(getRegistrationId(context));
	}

	public static void setRegistrationId(Context context, String regId) {
		// commit writes synchronously and blocks the caller until the value is saved.
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static int getBackoff(Context context) {
		// Package-private, so the backoff is read and written only by code of this package.
		return prefs(context).getInt(KEY_BACKOFF, DEFAULT_BACKOFF_MS);
	}

	static void setBackoff(Context context, int backoff) {
		prefs(context).edit().putInt(KEY_BACKOFF, backoff).commit();
	}

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE makes the file accessible only to this app.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
