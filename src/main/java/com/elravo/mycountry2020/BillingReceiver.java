/*
 * Dispatches the app's broadcasts by action. Notification alarms, boot completion and the install
 * referrer each go to their own static handler, and other actions are ignored.
 */
package com.elravo.mycountry2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's manifest receiver: the local notification alarms that StatusBarNotifications sets, the queue's
 * reload after a reboot, and the install referrer.
 */
public class BillingReceiver extends BroadcastReceiver
{
	public static final String ACTION_SEND_NOTIFICATION = "com.elravo.mycountry2020.SEND_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// A notification is recognised either by its action or by a true notif extra, whatever the
		// action.
		if(ACTION_SEND_NOTIFICATION.equals(action) || intent.getBooleanExtra("notif", false))
			StatusBarNotifications.OnReceive(context, intent);
		else if(Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			// On boot the reload runs before the flush, and both use the same context.
			StatusBarNotifications.OnRebooted(context);
			StatusBarNotifications.FlushNotifications(context);
		}
		else if("com.android.vending.INSTALL_REFERRER".equals(action))
			ReferralHelper.OnInstallReferrer(context, intent);
	}
}
