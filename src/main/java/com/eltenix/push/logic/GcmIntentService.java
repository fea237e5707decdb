/*
 * Receives the push intent forwarded by GcmBroadcastReceiver on IntentService's worker thread. It
 * posts one notification built from the message's "title" and "alert" extras, and a tap on it
 * opens the app's launch activity with all push extras attached. Send-error, deleted and normal
 * messages are all shown the same way. Other message types and empty extras produce nothing.
 */
package com.eltenix.push.logic;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Changes the target of the received intent itself, so the original extras and message type
     * reach onHandleIntent unchanged.
     */
    static void redirectToService(Context context, Intent intent, String className){
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The message type comes from the intent. A null or unrecognised type matches none of
            // the branches below and is dropped.
            String messageType = gcm.getMessageType(intent);

            if (extras != null && !extras.isEmpty()) {  /* has effect of unparcelling Bundle */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    showNotification(extras);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    showNotification(extras);
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    showNotification(extras);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(Bundle extras) {
        // Put the message into a notification and post it.
        String TEXT_TITLE = "title";
        // Values under these two keys supply the notification's text. A missing key yields null.
        String TEXT_ALERT = "alert";

        NotificationManager mNotificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent intent = pm.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing launch activity at the top of the
                // task instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(extras);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new
                // push replaces the extras of the previous one.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String name = getPackageName();
                // Stays 0 if the application info lookup throws.
                int app_icon = 0;
                try {
                    app_icon = pm.getApplicationInfo(name, 0).icon;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                com.eltenix.push.support.v4.app.a.c mBuilder =
                        new com.eltenix.push.support.v4.app.a.c(this)
                                .a(app_icon)
                                .a(true)
                                .a(extras.getString(TEXT_TITLE) )
                                .a(new com.eltenix.push.support.v4.app.a.b().a(extras.getString(TEXT_ALERT)))
                                .b(extras.getString(TEXT_ALERT));

                mBuilder.a(contentIntent);
                // The fixed ID 1 means each push replaces the previously shown notification
                // instead of adding another.
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.a());

            }
        }
    }

}
