/* Stand-in for the AppsFlyer SDK: the install-referrer receiver, which only logs the referrer. */
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs here; the SDK also keeps the referrer for attribution.
		Log.d("AppsFlyer", "referrer " + intent.getStringExtra("referrer"));
	}
}
