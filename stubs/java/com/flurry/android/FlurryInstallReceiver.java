/* Stand-in for the Flurry SDK: the install-referrer receiver, which only logs the referrer. */
package com.flurry.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class FlurryInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Flurry", "referrer " + intent.getStringExtra("referrer"));
	}
}
