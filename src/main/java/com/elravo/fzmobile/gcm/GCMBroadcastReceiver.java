/*
 * Forwards every received intent, with its action and extras unchanged, to GCMIntentService by
 * making it explicit.
 */
package com.elravo.fzmobile.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the messaging service's registration answers and messages and hands them to GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startService(context, intent);
	}

	/**
	 * A shared entry point that changes the given intent in place before starting the service.
	 */
	static void startService(Context context, Intent intent) {
		intent.setClass(context, GCMIntentService.class);
		context.startService(intent);
	}
}
