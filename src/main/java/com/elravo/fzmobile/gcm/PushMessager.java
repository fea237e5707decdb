/*
 * Turns an incoming push intent into a system notification. Only intents whose sender extra is
 * "funzay" and that carry fzmessage or alert are handled. The text, title, large image, sound,
 * small icon and notification id come from the extras, with fallbacks to app defaults. Tapping the
 * notification starts FzService with a LAUNCH action and the remaining payload extras. Below API
 * 11 it builds a raw Notification with a two-line RemoteViews; otherwise it uses
 * Notification.Builder, with a channel from API 26.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.elravo.fzmobile.service.FzService;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {

    private PushMessager() {
        throw new UnsupportedOperationException();
    }

    private static final Logger logger = Logger.getLogger("GCMIntentService");

    /**
     * Loads a bitmap from an assets: or res: URI and returns null for any other scheme or on any
     * load failure, so the caller can fall back to the app icon.
     */
    private static Bitmap checkForSmallImage(Context context, String imgUri) {
        Uri uri = Uri.parse(imgUri);
        Bitmap result = null;

        if ("assets".equalsIgnoreCase(uri.getScheme())) {
            AssetManager manager = context.getAssets();
            try {
                // The asset path is opened without its leading slash, since AssetManager paths are
                // relative to the assets root.
                result = BitmapFactory.decodeStream(manager.open(uri.getPath().replaceFirst("^/", "")));
            }
            catch(Exception ex)
            {
                logger.log(Level.WARNING, "Can't load image from assets for push", ex);
            }
        } else if ("res".equalsIgnoreCase(uri.getScheme())) {
            try {
                List<String> pathSegments = uri.getPathSegments();
                String resourceName = pathSegments.get(1);
                String resourceType = pathSegments.get(0);

                int resId = context.getResources().getIdentifier(resourceName, resourceType,
                        context.getApplicationContext().getPackageName());
                result = BitmapFactory.decodeResource(context.getResources(), resId);

            } catch (Exception e) {
                logger.log(Level.WARNING, "Can't load image from resources for push", e);
            }
        }

        return result;
    }

    /**
     * Accepts only res: URIs and returns an android.resource URI for the named resource, or null
     * when the scheme differs or the resource cannot be found.
     */
    private static Uri handleSoundUri(Context context, String soundUri) {
        Uri uri = Uri.parse(soundUri);
        Uri result = null;

        if ("res".equalsIgnoreCase(uri.getScheme())) {
            try {
                List<String> pathSegments = uri.getPathSegments();
                String resourceName = pathSegments.get(1);
                String resourceType = pathSegments.get(0);

                int resId = context.getResources().getIdentifier(resourceName, resourceType,
                        context.getApplicationContext().getPackageName());

                // throws if the resource does not exist
                context.getResources().getResourceName(resId);

                result = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + resourceType + "/" + resourceName);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Can't load sound from resources for push", e);
            }
        }

        return result;
    }

    @TargetApi(16)
    public static void onMessageHandler(Context context, Intent intent) {
        if(intent.hasExtra("fzmessage"))
            System.out.println(intent.getStringExtra("fzmessage"));

        if ((intent.hasExtra("fzmessage") || intent.hasExtra("alert")) && intent.hasExtra("sender") &&
            "funzay".equals(intent.getStringExtra("sender"))) {

            // The app label is the default title and also the channel name.
            String originalLabel = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            String message = "";

            // fzmessage takes precedence over alert when both are present.
            if (intent.hasExtra("fzmessage")) {
                message = intent.getStringExtra("fzmessage");
            } else if (intent.hasExtra("alert")) {
                message = intent.getStringExtra("alert");
            }

            logger.log(Level.INFO, "Got GCM message " + message);

            // The explicit component sends the intent to this app's FzService only.
            Intent launchIntent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH").
                    setClass(context.getApplicationContext(), FzService.class);

            // Display-only keys are stripped so FzService receives just the remaining payload;
            // _PK, url and package_name are not in this list and are also set explicitly below.
            List<String> removeExtraKeys = Arrays.asList("fzmessage", "alert", "funzay", "sender", "title", "img_uri", "sound_uri",
                "com.elravo.fzmobile.NotificationIcon",
                "silent_mode");

            //Prepare extra data
            Bundle extras = intent.getExtras();
            for (String key : removeExtraKeys) {
                if (extras.containsKey(key)) {
                    extras.remove(key);
                }
            }

            if (!extras.isEmpty()) {
                launchIntent.putExtras(extras);
            }

            if (intent.hasExtra("_PK")) {
                launchIntent.putExtra("_PK", intent.getStringExtra("_PK"));
            }

            if (intent.hasExtra("url")) {
                launchIntent.putExtra("url", intent.getStringExtra("url"));
            }

            if (intent.hasExtra("package_name")) {
                launchIntent.putExtra("package_name", intent.getStringExtra("package_name"));
            }

            String title = originalLabel;
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }

            // The request code comes from the current time, so each push gets its own
            // PendingIntent instead of reusing an earlier one with a matching intent; the modulo
            // keeps the value in int range.
            PendingIntent contentIntent = PendingIntent.getService(context, (int)(System.currentTimeMillis() % Integer.MAX_VALUE), launchIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap smallImg = null;

            if (intent.hasExtra("img_uri")) {
                String imgUri = intent.getStringExtra("img_uri");
                smallImg = checkForSmallImage(context, imgUri);
            }

            // Falls back to the app icon when no image was given or it failed to load.
            if (null == smallImg) {
                smallImg = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            }

            Uri sound = null;
            if (intent.hasExtra("sound_uri")) {
                String soundUri = intent.getStringExtra("sound_uri");
                sound = handleSoundUri(context, soundUri);
            }

            int notificationIcon = 0;

            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (ai.metaData != null) {
                    // Bundle.getInt returns 0 for a missing key, which the check below treats as
                    // unset.
                    notificationIcon = ai.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
                }
            } catch (Exception ignored) { }

            if (notificationIcon == 0) {
                notificationIcon = context.getApplicationInfo().icon;
            }

            //notifications with the same group or the same text and title share an id
            int notificationID;
            // With group_by, every push of that group shares one id and replaces the previous one.
            // Without it, the id is the hash of message followed by title: message "Hi" and title
            // "Game" hash "HiGame", so a repeat of the same pair replaces the old notification
            // rather than stacking.
            if (intent.hasExtra("group_by")) {
                String groupBy = intent.getStringExtra("group_by");
                notificationID = groupBy.hashCode();
            } else {
                StringBuffer notId = new StringBuffer();
                notId.append(message);
                notId.append(title);
                notificationID = notId.toString().hashCode();
            }

            if (Build.VERSION.SDK_INT < 11) {
                Notification notification = new Notification(notificationIcon,
                        message, System.currentTimeMillis() + 1000l);

                // Boolean.parseBoolean is true only for "true" in any case, so any other
                // silent_mode value still gets lights, sound and, with the VIBRATE permission,
                // vibration.
                if (!intent.hasExtra("silent_mode") || !Boolean.parseBoolean(intent.getStringExtra("silent_mode"))) {
                    if (context.getPackageManager().checkPermission(
                            android.Manifest.permission.VIBRATE, context.getPackageName()
                    ) == PackageManager.PERMISSION_GRANTED)
                        notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                    else
                        notification.defaults = Notification.DEFAULT_LIGHTS;
                    // A missing or unresolved sound URI falls back to the system default
                    // notification sound.
                    notification.sound = sound == null ? Settings.System.DEFAULT_NOTIFICATION_URI : sound;
                }
                notification.contentIntent = contentIntent;

                RemoteViews contentView = new RemoteViews(context.getPackageName(), android.R.layout.two_line_list_item);
                contentView.setTextViewText(android.R.id.text1, title);
                contentView.setTextViewText(android.R.id.text2, message);

                notification.contentView = contentView;

                // Auto-cancel removes the notification once it is tapped, matching setAutoCancel
                // on the builder path.
                notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationManager.notify(notificationID, notification);
            } else {
                Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(notificationIcon)
                    .setContentText(message);

                if (null != smallImg) {
                    builder.setLargeIcon(smallImg);
                }

                builder.setContentTitle(title);
                // Messages over 12 characters get the expandable big-text style, which exists only
                // from Jelly Bean.
                if (message.length() > 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    builder.setStyle(new Notification.BigTextStyle().bigText(message));

                if (!intent.hasExtra("silent_mode") || !Boolean.parseBoolean(intent.getStringExtra("silent_mode"))) {
                    if (context.getPackageManager().checkPermission(
                            android.Manifest.permission.VIBRATE, context.getPackageName()
                    ) == PackageManager.PERMISSION_GRANTED)
                        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                    else
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);

                    builder.setSound(sound == null ? Settings.System.DEFAULT_NOTIFICATION_URI : sound);
                }

                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);

                // From API 26 a notification shows only on a channel.
                if (Build.VERSION.SDK_INT >= 26) {
                    // Creating a channel whose id already exists leaves a single "push" channel,
                    // named after the app label.
                    mNotificationManager.createNotificationChannel(new NotificationChannel("push", originalLabel, NotificationManager.IMPORTANCE_DEFAULT));
                    builder.setChannelId("push");
                }

                // Builder.build is available only from API 16; older versions use getNotification.
                if (Build.VERSION.SDK_INT < 16) {
                    //noinspection deprecation
                    mNotificationManager.notify(notificationID, builder.getNotification());
                } else {
                    mNotificationManager.notify(notificationID, builder.build());
                }
            }
        }
    }
}
