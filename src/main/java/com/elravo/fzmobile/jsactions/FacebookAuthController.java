/*
 * Obtains a Facebook access token and returns it as a string on callback index 0, or null on
 * error. Permissions come from the array in argument 1 and the app id from argument 2. For other
 * app ids the token is first requested from the view's observers, and the view's own authorize
 * flow is used when they return none.
 */
package com.elravo.fzmobile.jsactions;

import android.app.Activity;
import android.text.TextUtils;

import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.JsCommand;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;

@SuppressWarnings("unused")
public final class FacebookAuthController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 1;
    }

    @Override
    protected void executeCommand() {
        // Stays empty when argument 1 is missing or empty, so authorize then receives an empty
        // permission list.
        final ArrayList<String> permissions = new ArrayList<String>();
        JSONArray array = getArray(1);
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                permissions.add(array.optString(i));
            }
        }
        final String appId = getString(2);
        final FacebookCallback callback = new FacebookCallback() {
            @Override
            public void onError() {
                callbackString(null, 0);
            }

            @Override
            public void onSuccess(String result) {
                callbackString(result, 0);
            }
        };
        // The default app id is authorized directly, other ids are first offered to the game
        if (TextUtils.isEmpty(appId) || "YOUR_FACEBOOK_APP_ID".equals(appId)) {
            getFzView().getFacebook().authorize((Activity) getContext(), appId, permissions, callback);
        } else {
            getFzView().getObservable().notifyFacebookTokenRequested(appId, permissions, new FacebookConnector() {
                @Override
                public void connect(String token, Error error) {
                    // Only a cancel error fails at once. A non-empty token succeeds even alongside
                    // another error, and every other case falls back to the native authorize flow.
                    if (error instanceof FzUserCanceledError) {
                        log(Level.SEVERE, error.getMessage());
                        callback.onError();
                    } else if (!TextUtils.isEmpty(token)) {
                        callback.onSuccess(token);
                    } else {
                        // The fallback authorize is posted through postRunnable instead of being
                        // run inside connect.
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                getFzView().getFacebook().authorize((Activity) getContext(), appId, permissions, callback);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Async, because the result is delivered later through the Facebook callback.
     */
    @Override
    protected boolean isAsync() {
        return true;
    }
}
