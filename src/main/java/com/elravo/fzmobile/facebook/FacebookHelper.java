/*
 * A thin facade over one FacebookTokenProvider. authorize starts a login, and onActivityResult
 * must later be given the activity result. Both go to the same provider instance, so the result
 * has to reach the helper that began the login.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Facebook login of the overlay, through the Facebook application or a web dialog.
 */
public class FacebookHelper {

    private final FacebookProvider provider = new FacebookTokenProvider();

    public void authorize(Activity activity, String applicationId, List<String> permissions, FacebookCallback callback) {
        provider.authorize(activity, applicationId, permissions, callback);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        provider.onActivityResult(activity, requestCode, resultCode, data);
    }
}
