/*
 * Records that a push was opened, reports it to the backend, then picks what to launch for it.
 * confirm appends the push id from the _PK extra to a comma-separated list in preferences and
 * starts sendPushConfirmations. That method runs on the HttpManager executor, requests the
 * click-callback URL for each stored id, and writes back only the ids still to retry. Launch
 * targeting prefers an installed package, then an http or https URL, then this app's own launch
 * intent.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.http.Header;
import com.elravo.fzmobile.http.HeaderList;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.utils.AppUtils;
import com.elravo.fzmobile.utils.StreamUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushConfirm {

    /**
     * Preference key for pending ids, stored as one string joined by ", ", for example "a1, b2".
     */
    private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";

    private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";

    public static Intent confirm(Context context, Intent intent) {
        if (intent.hasExtra("_PK")) {
            String id = intent.getStringExtra("_PK");

            String previousIds = StreamUtils.getPreference(context, PUSHES_TO_CONFIRM_STORAGE_KEY, "");

            // The separator is added only when the list already holds an id, so the first id is
            // stored without a leading comma.
            if (!previousIds.equals("")) {
                previousIds += ", ";
            }

            previousIds += id;

            StreamUtils.setPreference(context, PUSHES_TO_CONFIRM_STORAGE_KEY, previousIds);

            sendPushConfirmations(context);
        }

        return getLaunchIntent(context, intent);
    }

    private static Intent getLaunchIntent(Context context, Intent data) {
        Intent launchIntent = null;

        if (data.hasExtra("package_name") && AppUtils.isPackageInstalled(context, data.getStringExtra("package_name"))) {

            launchIntent = context.getPackageManager().getLaunchIntentForPackage(data.getStringExtra("package_name"));

        } else if (data.hasExtra("url") && (data.getStringExtra("url").startsWith("http://") || data.getStringExtra("url").startsWith("https://"))) {
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getStringExtra("url")));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Keys that only steer routing are dropped, so the launched target receives just the
        // remaining payload extras.
        List<String> removeExtraKeys = Arrays.asList("_PK", "url", "package_name");

        //Prepare extra data
        Bundle extras = data.getExtras();
        for (String key : removeExtraKeys) {
            if (extras.containsKey(key)) {
                extras.remove(key);
            }
        }

        if (!extras.isEmpty()) {
            launchIntent.putExtras(extras);
        }

        return launchIntent;
    }

    public static void sendPushConfirmations(Context context) {
        // The background task keeps the application context rather than the caller's, since it
        // runs after this call returns.
        final Context baseContext = context.getApplicationContext();

        HttpManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Serializes runs of this task so two of them do not each read the list and then
                // overwrite each other's result.
                synchronized (PushConfirm.class) {

                    String preference = StreamUtils.getPreference(baseContext, PUSHES_TO_CONFIRM_STORAGE_KEY, "");

                    // An empty preference splits into a single empty string, which the loop below
                    // skips.
                    String[] deliverIds = preference.split(", ");

                    List<String> ids = new ArrayList<String>(Arrays.asList(deliverIds));

                    HttpManager manager = HttpManager.getInstance();

                    HeaderList headers = new HeaderList();
                    String pushClientToken = StreamUtils.getPreference(baseContext, PUSHES_CLIENT_TOKEN, null);
                    if (pushClientToken != null && pushClientToken.length() > 0) {
                        Header tokenAuth = new Header("Authorization", "token=" + pushClientToken);
                        headers.addHeader(tokenAuth);
                    }

                    int i = 0;
                    // The index advances only when an id is kept, because removing at i shifts the
                    // next id into slot i. Status 200 and HTTP errors 400 or 404 drop the id for
                    // good. Other statuses, other HTTP errors and I/O failures keep it for the
                    // next run.
                    while (i < ids.size()) {
                        String id = ids.get(i);

                        if (!"".equals(id)) {
                            String pushUrl = Constants.GCM_CLICK_CALLBACK_URI.toString() + id;
                            try {
                                if (manager.get(pushUrl, null, headers).code == 200) {
                                    ids.remove(i);
                                } else {
                                    i++;
                                }
                            } catch (HttpException e) {
                                if (e.getCode() == 400 || e.getCode() == 404) {
                                    ids.remove(i);
                                } else {
                                    i++;
                                }
                            } catch (IOException e) {
                                i++;

                                Logger logger = Logger.getLogger("PushConfirm");
                                logger.log(Level.INFO,
                                    MessageFormat.format("Open push confirmation io error {0} for push id {1}", e.getMessage(), id));
                            }
                        } else {
                            i++;
                        }
                    }

                    String stringToSave = ids.toString();

                    // ArrayList.toString gives "[a1, b2]"; stripping the brackets leaves "a1, b2",
                    // the same format confirm writes, and an empty list leaves an empty string.
                    stringToSave = stringToSave.substring(1, stringToSave.length() - 1);

                    StreamUtils.setPreference(baseContext, PUSHES_TO_CONFIRM_STORAGE_KEY, stringToSave);
                }
            }
        });
    }
}
