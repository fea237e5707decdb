/* Stand-in for the Swrve SDK: the push service base class. A GCM message that carries a "text" extra is
 * shown as a notification whose click opens the intent that createIntent builds from the message extras. */
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public class SwrveGcmIntentService extends IntentService {
	public SwrveGcmIntentService() {
		super("SwrveGcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || !extras.containsKey("text"))
			return;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("swrve", "Swrve", NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent open = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
				createIntent(extras), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(this, "swrve").setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setContentText(extras.getString("text"))
				.setContentIntent(open).setAutoCancel(true).build();
		nm.notify(extras.getString("text").hashCode(), n);
	}

	/** The intent that the notification opens: the app's launch activity. */
	public Intent createIntent(Bundle extras) {
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}
}
