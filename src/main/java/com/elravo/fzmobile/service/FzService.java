/*
 * A started service that acts on a push click: for LAUNCH intents it starts whatever activity
 * PushConfirm.confirm builds, then stops itself.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elravo.fzmobile.gcm.PushConfirm;

/**
 * Target of a push notification's click (PushMessager): confirms the push to the push server and opens what
 * the push names: an installed app, a web page, or this game.
 */
public class FzService extends Service {
	public static final String ACTION_LAUNCH = "com.elravo.fzmobile.c2dm.intent.LAUNCH";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any other action, does nothing except stop the service.
		if (intent != null && ACTION_LAUNCH.equals(intent.getAction()))
			startActivity(PushConfirm.confirm(this, intent));
		// stopSelf(startId) stops the service only if no newer start has arrived; START_NOT_STICKY
		// keeps the system from restarting it after it is killed.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
