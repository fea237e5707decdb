/*
 * Runs each delivered intent on the IntentService worker thread and dispatches it by action. A
 * registration answer goes to handleRegistration, and a retry asks GCMRegistrar for a token again
 * with the sender ids. A message becomes either a deleted-messages count or an onMessage call.
 * Subclasses supply the callbacks, and registration state is kept through GCMRegistrar.
 */
package com.elravo.fzmobile.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Base of the service that GCMBroadcastReceiver starts: turns registration answers and messages into the
 * callbacks below. A registration that fails with SERVICE_NOT_AVAILABLE is retried with a doubling delay
 * while onRecoverableError allows it.
 */
public abstract class GCMBaseIntentService extends IntentService {
	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	/**
	 * Overridable, so a subclass can supply the sender ids at run time instead of through the
	 * constructor.
	 */
	protected String[] getSenderIds(Context context) {
		return mSenderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	public abstract void onError(Context context, String errorId);

	/**
	 * Returning false turns SERVICE_NOT_AVAILABLE into a plain onError with no retry.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_RETRY.equals(action)) {
			GCMRegistrar.requestToken(context, getSenderIds(context));
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				// A missing total_deleted counts as 0.
				onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(context, intent);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		// Unregistration is checked first. The stored id and the server flag are cleared before
		// onUnregistered runs, and it still receives the old id.
		if (intent.getStringExtra("unregistered") != null) {
			String old = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			GCMRegistrar.setRegisteredOnServer(context, false);
			onUnregistered(context, old);
		} else if (error == null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(context, error)) {
			// The alarm uses the current delay and stores double that for the next failure; for
			// example, 3000 ms now and 6000 ms next. The retry intent targets the concrete
			// subclass and comes back as INTENT_RETRY.
			int backoff = GCMRegistrar.getBackoff(context);
			GCMRegistrar.setBackoff(context, backoff * 2);
			Intent retry = new Intent(GCMRegistrar.INTENT_RETRY).setClass(context, getClass());
			PendingIntent pending = PendingIntent.getService(context, 0, retry, PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, pending);
		} else {
			onError(context, error);
		}
	}
}
