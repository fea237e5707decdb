/*
 * The contract of a token source: authorize starts a login reported through the callback,
 * onActivityResult delivers the returned result, and getAccessToken reads the token.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Gets a Facebook access token for the overlay.
 */
public interface FacebookProvider {

    void authorize(Activity activity, String applicationId, List<String> permissions, FacebookCallback callback);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getAccessToken();
}
