/*
 * Passes push notification events to a Unity game by calling UnityPlayer.UnitySendMessage through
 * reflection. connect sets up the push manager from the launch intent, falling back to extras
 * stored earlier by saveExtras, and returns the single PushProxy; creating it registers its
 * listener with PushDispatcher. Registration results, errors and received payloads wait in fields
 * until setListenerName supplies the Unity object name. Each is then sent once and cleared, and
 * only the latest value of each kind is kept, because a new event overwrites the pending one.
 */
package com.eltenix.push.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushDispatcher;
import com.eltenix.push.PushListener;
import com.eltenix.push.logic.PushStorage;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class PushProxy {
	public final static String SAVED_EXTRAS = "DTD_SAVED_EXTRAS";
	private PushListener pushListener = new PushListener() {
		@Override
		public void onRegisteredForPushNotifications(String deviceId) {
			PushProxy.this.deviceId = deviceId;
			sendPendingDeviceId();
		}

		@Override
		public void onFailedToRegisteredForPushNotifications(
				String errorMessage) {
			registrationError = errorMessage;
			sendPendingError();
		}

		@Override
		public void onPushNotificationsReceived(HashMap<String, Object> payload) {
			try {
				// The payload map is turned into a JSON string, which is the data passed to Unity.
				JSONObject json = new JSONObject(payload);
				pendingMessage = json.toString();
				sendPendingMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private static PushProxy instance;
	private String deviceId;
	private String registrationError;
	private String pendingMessage;
	private String listenerName;

	private PushProxy() {
		PushDispatcher.getInstance().setPushListener(pushListener);
	}

	public static PushProxy connect(Intent pIntent) {
		CoreLog.d("ElteNix", "Intent: " + pIntent);
		try {
			Bundle savedData = pIntent.getExtras();
			// Saved extras are used when the intent has no extras or has no value under key _k.
			// loadExtras also clears them from storage, so they are replayed at most once.
			if (savedData == null || savedData.get("_k") == null) {
				savedData = loadExtras(SDKClient.getInstance().getContext());
				if (savedData != null) {
					// A new VIEW intent carries the restored extras in place of the incoming
					// intent.
					pIntent = new Intent("android.intent.action.VIEW");
					pIntent.putExtras(savedData);
				}
			}
			// init runs before getInstance, so on the first call the push manager is set up before
			// the listener is attached.
			ElteNixPushManager.init(pIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getInstance();
	}

	private static PushProxy getInstance() {
		if (instance == null) {
			instance = new PushProxy();
		}
		return instance;
	}

	/**
	 * Detects Unity at run time by whether the UnityPlayer class can be loaded.
	 */
	public static boolean isUnity() {
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sends anything that arrived before the listener name was known.
	 */
	public void setListenerName(String name) {
		listenerName = name;
		sendPendingDeviceId();
		sendPendingError();
		sendPendingMessage();
	}

	private void sendPendingMessage() {
		if (pendingMessage != null && listenerName != null) {
			sendUnityMessage("onPushNotificationsReceived", pendingMessage);
			pendingMessage = null;
		}
	}

	private void sendPendingError() {
		if (registrationError != null && listenerName != null) {
			sendUnityMessage("onFailedToRegisteredForPushNotifications", registrationError);
			registrationError = null;
		}
	}

	private void sendPendingDeviceId() {
		// An empty device id is never sent.
		if (deviceId != null && deviceId.length() > 0 && listenerName != null) {
			sendUnityMessage("onRegisteredForPushNotifications", deviceId);
			deviceId = null;
		}
	}

	// Calls UnityPlayer.UnitySendMessage via reflection so Unity is not a compile-time dependency
	private void sendUnityMessage(String methodName, String data) {
		if (listenerName == null) return;
		try {
			Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
			Method unitySendMessage = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
			unitySendMessage.invoke(null, listenerName, methodName, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the intent's extras in PushStorage for a later connect; an intent without extras
	 * leaves storage unchanged.
	 */
	public static void saveExtras(Context context, Intent intent) {
		Bundle savedBundle = intent.getExtras();
		if (savedBundle != null) {
			PushStorage storage = IOUtils.loadStorage(context,
					PushStorage.class, PushStorage.NAME, false);
			storage.setSavedBundle(savedBundle);
			IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
			CoreLog.d("ElteNix", "Saved string: " + savedBundle.toString());
		}
	}
	
	/**
	 * Returns null when there is no context. Otherwise it reads the saved bundle, clears it and
	 * saves the cleared storage before returning the bundle.
	 */
	public static Bundle loadExtras(Context context) {
		if (context == null) return null;
		PushStorage storage = IOUtils.loadStorage(context, PushStorage.class,
				PushStorage.NAME, false);
		Bundle currentBundle = storage.getSavedBundle();
		storage.clearSavedBundle();
		IOUtils.saveStorage(context, storage, PushStorage.NAME, false);
		CoreLog.d("ElteNix", "Loaded bundle: "
				+ (currentBundle == null ? "null" : currentBundle.toString()));
		return currentBundle;
	}
}
