/* Stand-in for Google Play Services' GcmReceiver: hands a received GCM message to the app's services that
 * declare an intent filter for it. */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
		// No wake lock is held, although the library's GcmReceiver is a WakefulBroadcastReceiver.
		for (ResolveInfo service : context.getPackageManager().queryIntentServices(query, 0)) {
			Intent forward = new Intent(intent);
			forward.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
			context.startService(forward);
		}
	}
}
