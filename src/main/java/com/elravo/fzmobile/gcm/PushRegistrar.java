/*
 * A static facade that picks Amazon Device Messaging or GCM at run time and forwards push
 * registration calls to the chosen backend. checkManifest must run first, because it is the only
 * method that sets the shared pushState. It checks the app's manifest for the ADM permission and
 * receivers, chooses ADM if every check passes, and otherwise tries GCMRegistrar's own manifest
 * check. Every other method branches on pushState, so before that call they do nothing or return
 * false or "". request ties the steps together: manifest check, sender id, device check, then
 * registration.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.fzmobile.fzview.FzView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Контроллер стека пушей. Обрабатывает методы время исполнения для GCM либо ADM. Фасад.
 * 
 * @hide
 */
public class PushRegistrar {
	/**
	 * Throws, so the class can never be instantiated; every member is static.
	 */
	private PushRegistrar() {
		throw new UnsupportedOperationException();
	}

	private static final int STATE_NONE = 0;
	private static final int STATE_ADM = 1;
	private static final int STATE_GCM = 2;

	private static final String TAG = "PushRegistrar";

	/**
	 * Starts as STATE_NONE and is written only by checkManifest, so every call made before it
	 * takes the no-backend path.
	 */
	private static int pushState = STATE_NONE;

	/**
	 * Does nothing when no backend is chosen. For ADM, support is probed by constructing ADM, and
	 * Error is caught as well as Exception because a missing Amazon class surfaces as an Error
	 * rather than an Exception. Either way the caller gets UnsupportedOperationException, which
	 * request catches.
	 */
	public static void checkDevice(Context context) {
		if (pushState == STATE_GCM) {
			GCMRegistrar.checkDevice(context);
		} else if (pushState == STATE_ADM) {
			try {
				new ADM(context);
			} catch (Error ex) {
				throw new UnsupportedOperationException(
						"Device does not have package com.amazon.device.messaging.ADM: "
								+ ex);
			} catch (Exception ex) {
				throw new UnsupportedOperationException(
						"Device does not have package com.amazon.device.messaging.ADM"
								+ ex);
			}
		}
	}

	/**
	 * ADM problems are collected rather than thrown at the first one, so that all of them can be
	 * logged if GCM also fails. ADM wins whenever the list ends up empty, and GCM is tried only
	 * otherwise.
	 */
	public static boolean checkManifest(Context context) {
		ArrayList<String> errors = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Built from the package name; for package a.b the name becomes
		// a.b.permission.RECEIVE_ADM_MESSAGE.
		String permissionName = packageName
				+ ".permission.RECEIVE_ADM_MESSAGE";

		// check for permission
		try {
			packageManager.getPermissionInfo(permissionName,
					PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException e) {
			String message = "IllegalStateException(Application does not define permission "
					+ permissionName;
			errors.add(message);
		}

		// check receivers
		ActivityInfo[] receivers = null;
		try {
			PackageInfo receiverInfo = packageManager.getPackageInfo(
					packageName, PackageManager.GET_RECEIVERS);
			receivers = receiverInfo.receivers;
		} catch (NameNotFoundException e) {
			receivers = null;
			String message = "IllegalStateException(Could not get receivers for package "
					+ packageName + ")";
			errors.add(message);
		}

		// With no receivers at all, the per-action checks below are skipped, since nothing could
		// match.
		if (receivers == null || receivers.length == 0) {
			String message = "IllegalStateException(No receiver for package "
					+ packageName + ")";
			errors.add(message);
		} else {
			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "number of receivers for " + packageName + ": "
						+ receivers.length);
			}

			// Holds the names of receivers guarded by the ADM SEND permission; checkReceiver
			// reports any handler of an ADM action that is missing from this set.
			Set<String> allowedReceivers = new HashSet<String>();
			for (ActivityInfo receiver : receivers) {
				if ("com.amazon.device.messaging.permission.SEND"
						.equals(receiver.permission)) {
					allowedReceivers.add(receiver.name);
				}
			}
			if (allowedReceivers.isEmpty()) {
				String message = "IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)";
				errors.add(message);
			}

			checkReceiver(context, allowedReceivers,
					"com.amazon.device.messaging.intent.REGISTRATION", errors);
			checkReceiver(context, allowedReceivers,
					"com.amazon.device.messaging.intent.RECEIVE", errors);

		}

		if (errors.isEmpty()) {
			pushState = STATE_ADM;
		} else {
			try {
				// Expected to throw on a bad GCM manifest; any Exception here leaves neither
				// backend usable.
				GCMRegistrar.checkManifest(context);
				pushState = STATE_GCM;
			} catch (Exception ex) {
				Logger.getLogger("PushRegistrar").log(
						Level.WARNING,
						"IC Wrong manifest configuration for GCM: ", ex);

				Logger.getLogger("PushRegistrar").log(Level.WARNING,
						"IC Wrong configuration for ADM:");
				for (String error : errors) {
					Logger.getLogger("PushRegistrar").log(Level.WARNING, error);
				}

				pushState = STATE_NONE;
			}
		}

		// True when either ADM or GCM was chosen.
		return pushState != STATE_NONE;
	}

	/**
	 * Resolves this package's receivers for one action and adds an error for an empty result and
	 * for each resolved receiver not in allowedReceivers. For example, a receiver that handles
	 * RECEIVE but lacks the SEND permission is reported by name.
	 */
	private static void checkReceiver(Context context,
			Set<String> allowedReceivers, String action,
			ArrayList<String> errors) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent,
				PackageManager.GET_INTENT_FILTERS);
		if (receivers.isEmpty()) {
			String message = "IllegalStateException(No receivers for action "
					+ action;
			errors.add(message);
		}

		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Found " + receivers.size() + " receivers for action "
					+ action);
		}
		for (ResolveInfo receiver : receivers) {
			String name = receiver.activityInfo.name;
			if (!allowedReceivers.contains(name)) {
				String message = "IllegalStateException(Receiver " + name
						+ " is not set with permission "
						+ "com.amazon.device.messaging.permission.SEND";
				errors.add(message);
			}
		}
	}

	/**
	 * For ADM the flag lives in the default shared preferences under "AdmTokenOnServer", written
	 * by setRegisteredOnServer and defaulting to false. It is also false when no backend is
	 * chosen.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		boolean isRegisteredOnServer = false;

		if (pushState == STATE_ADM) {
			SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES_DEFAULT_NAME,
					Context.MODE_PRIVATE);
			isRegisteredOnServer = prefs.getBoolean("AdmTokenOnServer", false);
		} else if (pushState == STATE_GCM) {
			isRegisteredOnServer = GCMRegistrar.isRegisteredOnServer(context);
		}

		return isRegisteredOnServer;
	}

	/**
	 * Returns "" when no backend is chosen, and also when building ADM or reading its id throws,
	 * because every failure is swallowed.
	 */
	public static String getRegistrationId(Context context) {
		String regId = "";

		if (pushState == STATE_ADM) {
			try {
				regId = new ADM(context).getRegistrationId();

			} catch (Error ex) {
			} catch (Exception ex) {
			}
		} else if (pushState == STATE_GCM) {
			regId = GCMRegistrar.getRegistrationId(context);
		}

		return regId;
	}

	public static boolean isRegistered(Context context) {
		boolean res = false;
		// ADM counts as registered only when it returns a non-empty id; any failure leaves res
		// false.
		if (pushState == STATE_ADM) {
			try {
				String regId = new ADM(context).getRegistrationId();
				res = !TextUtils.isEmpty(regId);
			} catch (Exception ex) {
			} catch (Error err) {
			}
		} else if (pushState == STATE_GCM) {
			res = GCMRegistrar.isRegistered(context);
		}

		return res;
	}

	/**
	 * The sender ids reach GCM only; ADM starts registration without them and ignores any failure.
	 */
	public static void register(Context context, String... senderIds) {
		if (pushState == STATE_ADM) {
			try {
				ADM adm = new ADM(context);
				adm.startRegister();
			} catch (Exception ex) {
			} catch (Error erorr) {
			}

		} else if (pushState == STATE_GCM) {
			GCMRegistrar.register(context, senderIds);
		}
	}

	/**
	 * Uses the application context for the manifest check. A custom sender id, when non-empty, is
	 * always saved. Registration then happens only if GCM is enabled and this backend is not yet
	 * registered, and this gate applies even when ADM was chosen.
	 */
	public static void request(FzView fzView) {
		Context c = fzView.getContext().getApplicationContext();
		if (PushRegistrar.checkManifest(c)) {
			String senderId = fzView.getGameValuesProvider()
					.getCustomGcmSenderID();
			// A null or empty custom id with GCM disabled leaves senderId unset and saves nothing.
			if (senderId == null || senderId.equals("")) {
				if (fzView.getGameValuesProvider().isGcmEnabled()) {
					senderId = "YOUR_GCM_SENDER_ID";
					StreamUtils.saveString(fzView.getContext(),
							Constants.GCM_SENDER_ID, senderId);
				}
			} else {
				StreamUtils.saveString(fzView.getContext(),
						Constants.GCM_SENDER_ID, senderId);
			}
			if (fzView.getGameValuesProvider().isGcmEnabled()
					&& !isRegistered(fzView.getContext())) {
				try {
					PushRegistrar.checkDevice(fzView.getContext());
				} catch (UnsupportedOperationException ex) {
					String log = "This device don't support {0}. Register request wasn't be sended.";
					String typePush = (pushState == STATE_GCM) ? "GCM" : "ADM";
					log = MessageFormat.format(log, typePush);
					Log.e(TAG, log, ex);
					return;
				}
				// Reached only with GCM enabled, so senderId is either the custom id or the fixed
				// value set above, never null.
				PushRegistrar.register(fzView.getContext(), senderId);
			}
		}
	}

	/**
	 * Stores the flag for the chosen backend. Clearing it also broadcasts PUSH_TOKEN_CHANGE with
	 * the package name as category, even when no backend is chosen.
	 */
	public static void setRegisteredOnServer(Context context,
			boolean registered) {
		if (pushState == STATE_ADM) {
			SharedPreferences.Editor prefs = context.getSharedPreferences(
					Constants.SHARED_PREFERENCES_DEFAULT_NAME, Context.MODE_PRIVATE).edit();
			prefs.putBoolean("AdmTokenOnServer", registered);
			prefs.commit();
		} else if (pushState == STATE_GCM) {
			GCMRegistrar.setRegisteredOnServer(context, registered);
		}

		if (!registered) {
			Intent i = new Intent("com.elravo.fzmobile.PUSH_TOKEN_CHANGE");
			i.addCategory(context.getPackageName());
			// A null permission lets any receiver of the broadcast get it.
			context.sendBroadcast(i, null);
		}
	}

	public static void unregister(Context context) {
		if (pushState == STATE_ADM) {
			try {
				ADM adm = new ADM(context);
				adm.startUnregister();
			} catch (Exception ex) {
			} catch (Error e) {
			}

		} else if (pushState == STATE_GCM) {
			GCMRegistrar.unregister(context);
		}
	}

	/**
	 * Ignores an empty id or a null context. For GCM it stores the new id and clears the on-server
	 * flag, so isRegisteredOnServer reports false until setRegisteredOnServer(true) is called.
	 */
	public static void updateRegistrationId(Context context, String regId) {
		if (TextUtils.isEmpty(regId))
			return;

		if (context == null)
			return;

		if (pushState == STATE_ADM) {
			throw new UnsupportedOperationException(
					"Not implemmented for Amazon");
		} else if (pushState == STATE_GCM) {
			GCMRegistrar.setRegistrationId(context, regId);
			GCMRegistrar.setRegisteredOnServer(context, false);
		}

	}
}
