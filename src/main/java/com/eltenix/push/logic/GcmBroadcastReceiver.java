/*
 * Handles incoming push broadcasts. It vibrates the device and wakes the screen when the app holds
 * those permissions, then passes the "_k" extra to an external call when present. It then
 * re-targets the same intent to GcmIntentService, which builds the notification. Any exception is
 * only printed, and the steps after the failing one are skipped.
 */
package com.eltenix.push.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import com.eltenix.push.data.metrics.b;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    /*
    * Используем IntentService для выполнения длительной работы
    * GcmBroadcastReceiver, управляет WakeLock
    * */
    @SuppressLint("Wakelock")
	@Override
    public void onReceive(Context context, Intent intent) {
		try {
            // Each device effect is guarded by its own permission check, so a missing VIBRATE or
            // WAKE_LOCK permission skips that effect instead of throwing SecurityException.
            if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                ((Vibrator)context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(500);
            }
	        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
	        {
	            PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
	            // ACQUIRE_CAUSES_WAKEUP combined with FULL_WAKE_LOCK turns the screen on when the
	            // push arrives.
	            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
	                    | PowerManager.ACQUIRE_CAUSES_WAKEUP,
	                    "TAG");
	            // Released by itself after 10 s, by which time the service below has started.
	            mWakeLock.acquire(10 * 1000L);
	        }

            Bundle bundle = intent.getExtras();
            // The "_k" value must parse as an int. A non-numeric value throws, and the outer catch
            // then skips starting the service.
            if(bundle!=null && bundle.containsKey("_k")){
            	com.eltenix.cheat.a.a(context, new b(Integer.parseInt(bundle.get("_k").toString())));
            }
            // Explicitly specify that GcmIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(),GcmIntentService.class.getCanonicalName());
            // Start the service, keeping the device awake while it is launching.
            GcmIntentService.redirectToService(context, intent, comp.getClassName());
            // Marks the broadcast as handled, which matters when it is delivered as an ordered
            // broadcast.
            setResult(Activity.RESULT_OK, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
