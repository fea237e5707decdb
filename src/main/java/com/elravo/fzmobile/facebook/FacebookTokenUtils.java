/*
 * Builds an explicit intent to the Facebook application's proxy login activity, carrying the app
 * id and requested permissions. It returns the intent only when the package manager can resolve
 * it, so the caller can take another route.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

/**
 * Login through the installed Facebook application.
 */
public final class FacebookTokenUtils {

    static final String KATANA_PACKAGE = "com.facebook.katana";
    /**
     * FunzayFacebookProxyActivity also uses this name to target the same login activity.
     */
    static final String KATANA_PROXY_AUTH = "com.facebook.katana.ProxyAuth";

    private FacebookTokenUtils() {
    }

    /**
     * @return the intent of the Facebook application's login screen, or null when that
     * application is not installed
     */
    public static Intent createProxyAuthIntent(Activity activity, String applicationId, List<String> permissions) {
        Intent intent = new Intent()
                .setClassName(KATANA_PACKAGE, KATANA_PROXY_AUTH)
                .putExtra("client_id", applicationId);
        // The scope is sent comma-joined; for example, email and user_friends become
        // "email,user_friends". With null or no permissions the extra is left out.
        if (permissions != null && !permissions.isEmpty()) {
            intent.putExtra("scope", TextUtils.join(",", permissions));
        }
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return null;
        }
        return intent;
    }
}
