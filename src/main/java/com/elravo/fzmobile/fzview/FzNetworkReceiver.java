/*
 * Listens for three broadcasts on behalf of an FzView and turns each into work on the view's
 * WebViewController or FzController. Push messages from the sender "funzay" become a notification
 * script, push token changes are forwarded once to the server, and connectivity changes update a
 * shared online flag. isOnline and awaitNetwork read that flag without locking, while
 * onConnectivityChanged wakes threads blocked in awaitNetwork through the lock object when the
 * network returns. register must run before broadcasts can arrive, and it is called again on every
 * resume because it also catches up on token and connectivity changes missed while unregistered.
 */
package com.elravo.fzmobile.fzview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.utils.AppUtils;
import com.elravo.fzmobile.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming broadcasts of {@link FzView}: pushes, push token changes
 * and connectivity changes.
 */
final class FzNetworkReceiver extends BroadcastReceiver {
	/**
	 * Upper bound for one awaitNetwork call: 60 * 1000 ms, one minute.
	 */
	private static final long NETWORK_WAIT_MS = 60 * 1000;
	/**
	 * Pixel edge that loadImageAsBase64 shrinks push images toward before encoding them.
	 */
	private static final int TARGET_IMAGE_EDGE = 20;
	private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	private final Logger logger = Logger.getLogger("FzBroadcastReceiver");
	private FzView fzView;
	
	/**
	 * Guards register and unregister, so the receiver is added to the context at most once and is
	 * only removed when it was added.
	 */
	private boolean registered = false;
	/**
	 * Volatile because onReceive writes it while awaitNetwork and isOnline may read it from other
	 * threads.
	 */
	private volatile boolean online;
	private final Object lock = new Object();

	public FzNetworkReceiver(FzView fzView) {
		this.fzView = fzView;
		online = DeviceInfo.isNetworkAvailable(getContext());
	}
	
	/**
	 * Turns a "res" URI, whose first path segment is the resource type and second is the name,
	 * into a Base64 PNG string. Any other scheme, or any failure while loading, yields the empty
	 * string, which showPushNotification treats as no image.
	 */
	private String loadImageAsBase64(String uri) {
		String result = "";
		Uri parsed = Uri.parse(uri);
		if (parsed.getScheme().equalsIgnoreCase("res")) {
			try {
				List<String> parts = parsed.getPathSegments();
				String imgName = parts.get(1);
				String typeName = parts.get(0);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the bounds, so the full bitmap is not allocated yet.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(
						fzView.getResources(),
						fzView.getResources().getIdentifier(imgName, typeName, getContext().getPackageName()),
						options
				);
				// Calculate sample size 
				int sampleSize = 1;
				// Doubles sampleSize while both edges divided by it stay above 20. For a 100x80
				// image, 1 and 2 pass, but at 4 the height gives 20 and the loop stops with
				// sampleSize 4.
				while ((options.outWidth / sampleSize > TARGET_IMAGE_EDGE)
						&& (options.outHeight / sampleSize > TARGET_IMAGE_EDGE)) {
					sampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				// Half of the loop result, so the example image is decoded at 2, about 50x40. A
				// loop result of 1 gives 0, which BitmapFactory treats like 1.
				options.inSampleSize = sampleSize / 2;
				Bitmap image = BitmapFactory.decodeResource(
						fzView.getResources(),
						fzView.getResources().getIdentifier(imgName, typeName, getContext().getPackageName()),
						options
				);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 87, stream);
				// Line breaks that Base64.DEFAULT inserts are removed so the string fits in a
				// single data URI.
				result = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT).replace("\n", "");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Fatal error on decoding image from base64", e);
			}
		}
		return result;
	}
	
	private void showPushNotification(Intent intent) {
		// Any broadcast with a message_type extra counts as a push and gets the silent result
		// below, but only pushes from the sender "funzay" with an fzmessage or alert extra get a
		// message.
		boolean isPush = intent.hasExtra("message_type") || (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender")));  
		if (isPush) {
			String title = null;
			String message = null;
			String callback = null;
			String imgBase64 = null;
			// Collects the message and title text; its string hash becomes the id passed to
			// hideNotificationById. A missing title is appended as "null", so the id still changes
			// with whether a title was sent.
			StringBuilder hashBuilder = new StringBuilder();
			if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender")))) {
				message = intent.hasExtra("fzmessage") ? intent.getStringExtra("fzmessage") 
						: (intent.hasExtra("alert") ? intent.getStringExtra("alert") : null); 
				hashBuilder.append(message);
				title = intent.hasExtra("title") ? intent.getStringExtra("title") : null;
				hashBuilder.append(intent.getStringExtra("title"));
				// Click script: launch the named app if it is installed, otherwise open the url,
				// otherwise no callback.
				callback = (intent.hasExtra("package_name") && AppUtils.isAppInstalled(getContext(), intent.getStringExtra("package_name"))) 
						? "function(){" +
								"FzClient.runApp(\"" + intent.getStringExtra("package_name") + "\");" +
								"FzClient.hideNotificationById(" + hashBuilder.toString().hashCode() + ");}" 
						: (intent.hasExtra("url") 
							? "function(){" +
									"FzClient.openURL(" + JSONObject.quote(intent.getStringExtra("url")) + ");" +
									"FzClient.hideNotificationById(" + hashBuilder.toString().hashCode() + ");}" 
							: null);
				if (intent.hasExtra("img_uri")) {
					String img = loadImageAsBase64(intent.getStringExtra("img_uri"));
					if (!TextUtils.isEmpty(img)) {
						imgBase64 = "data:image/png;base64," + img;
					}
				}
			}
			
	        // Result extras are set for every push, shown or not, so receivers later in an ordered
	        // broadcast see silent_mode true.
	        Bundle bundle = new Bundle();
	        bundle.putBoolean("silent_mode", true);
	        setResultExtras(bundle);
	        // Nothing is sent to the page when no message was found, even though the intent
	        // counted as a push.
	        if (!TextUtils.isEmpty(message)) {
	        	try {
					fzView.getWebController().sendScript(
							fzView.getWebController().buildEventWithData(
									ComponentType.NATIVE_SHOW_NOTIFICATION, 
									new JSONObject()
										.put("title", title)
										.put("message", message)
										.put("callback", callback)
										.put("image", imgBase64)
							)
					);
				} catch (JSONException e) {
					logger.log(Level.SEVERE, "Serialization error on show notification from push", e);
				}
	        }
		}
	}
	
	private Context getContext() {
		return fzView.getContext();
	}
	
	/**
	 * Acts only when availability differs from the cached value, so repeated broadcasts for the
	 * same state do nothing.
	 */
	private void onConnectivityChanged() {
		boolean newState = DeviceInfo.isNetworkAvailable(getContext());
		if (online != newState) {
			online = newState;
			if (online) {
				// Wakes every thread waiting in awaitNetwork; notifyAll requires holding the
				// monitor.
				synchronized (lock) {
					lock.notifyAll();
				}
				fzView.retryLogin();
			}
			// The new state reaches the page only once the web controller is initialized; earlier
			// changes are only kept in online.
			if (fzView.getWebController().isInitialized()) {
				try {
					fzView.getWebController().evaluateScript(
							fzView.getWebController().buildEventWithData(
									ComponentType.NATIVE_CHANGE_CONNECTION_STATE,
									new JSONObject().put("state", newState)
							)
					);
				} catch (JSONException e) {
					logger.log(Level.SEVERE, "Can't serialize message in onNetworkStateChanged", e);
				}
			}
		}
	}
	
	/**
	 * Sends the stored registration id only when one exists and the server flag is false, then
	 * sets the flag so later calls skip until it is false again.
	 */
	private void syncPushToken() {
		if (PushRegistrar.isRegistered(getContext())
				&& !PushRegistrar.isRegisteredOnServer(getContext())) {
			fzView.getController().updatePushToken(PushRegistrar.getRegistrationId(getContext()));
			PushRegistrar.setRegisteredOnServer(getContext(), true);
		}
	}

	/**
	 * Adds receiver to system events to intercept pushes
	 */
	public void register() {
		if (!registered) {
			String packageName = getContext().getPackageName();
			IntentFilter pushIntent = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
			pushIntent.setPriority(10);
			pushIntent.addCategory(packageName);
			// Only senders holding the C2DM send permission can deliver push broadcasts; the other
			// two filters accept broadcasts from this app only.
			getContext().registerReceiver(this, pushIntent, "com.google.android.c2dm.permission.SEND", null, Context.RECEIVER_EXPORTED);
			IntentFilter updateRegIdIntent = new IntentFilter("com.elravo.fzmobile.PUSH_TOKEN_CHANGE");
			updateRegIdIntent.addCategory(packageName);
			getContext().registerReceiver(this, updateRegIdIntent, null, null, Context.RECEIVER_NOT_EXPORTED);
			getContext().registerReceiver(this, new IntentFilter(CONNECTIVITY_ACTION), null, null, Context.RECEIVER_NOT_EXPORTED);
			registered = true;
		}
		// Runs on every call, even when already registered, to pick up token and network changes
		// that happened while no broadcasts were received.
		syncPushToken();
		onConnectivityChanged();
	}

	/**
	 * Remove receiver from system events while application idle
	 */
	public void unregister() {
		if (registered) {
			try {
				// One call removes all three filters, since they share this receiver instance.
				getContext().unregisterReceiver(this);
				registered = false;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error unregister receiver");
			}
		}
	}

	/**
	 * Wait for network availability if network turned off, but not more than minute
	 */
	public void awaitNetwork() {
		// Checked twice: the outer read skips locking when already online, and the inner read
		// under the lock means a notifyAll cannot slip in between the check and the wait. The
		// method returns on wake-up, timeout or interrupt, so callers must still check isOnline.
		if (!online) {
			synchronized (lock) {
				if (!online) {
					try {
						lock.wait(NETWORK_WAIT_MS);
					} catch (InterruptedException e) {
						logger.log(Level.WARNING, "Wait network exception", e);
					}
				}
			}
		}
	}

	/**
	 * @return network availability state
	 */
	public boolean isOnline() {
		return online;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		// Broadcasts without an action are dropped before the switch.
		if (TextUtils.isEmpty(intentAction)) {
			return;
		}
		logger.log(Level.FINE, "Receive intent " + intentAction);
		
		switch (intent.getAction()) {
		case "com.google.android.c2dm.intent.RECEIVE": 
			showPushNotification(intent);
			break;
		case CONNECTIVITY_ACTION:
			onConnectivityChanged();
			break;
		case "com.elravo.fzmobile.PUSH_TOKEN_CHANGE":
			syncPushToken();
			break;			
		}
	}
}
