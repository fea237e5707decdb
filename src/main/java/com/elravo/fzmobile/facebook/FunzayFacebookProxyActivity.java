/*
 * A trampoline activity. A provider is stored in the static field before the activity starts. The
 * activity forwards a copy of its launching intent to the login activity, then hands the result
 * back to that provider once and finishes.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the Facebook application's login for the overlay and hands its result to the provider
 * that asked for it.
 */
public class FunzayFacebookProxyActivity extends Activity {

    private static FacebookProvider provider;

    public static void setFacebookProvider(FacebookProvider facebookProvider) {
        provider = facebookProvider;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a recreated activity does not start the login a second
        // time.
        if (savedInstanceState == null) {
            // The copy keeps every extra of the launching intent but targets KATANA_PROXY_AUTH in
            // the package named by "originPackage". That routing extra is removed before
            // forwarding.
            Intent intent = new Intent(getIntent()).setClassName(
                    getIntent().getStringExtra("originPackage"), FacebookTokenUtils.KATANA_PROXY_AUTH);
            intent.removeExtra("originPackage");
            startActivityForResult(intent, FacebookTokenProvider.FZ_FACEBOOK_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (provider != null) {
            provider.onActivityResult(this, requestCode, resultCode, data);
            // Cleared after use, so a later result never reaches a stale provider.
            provider = null;
        }
        finish();
    }
}
