/*
 * A full-screen translucent dialog whose WebView loads the Facebook OAuth page for the app id and
 * permissions. shouldOverrideUrlLoading catches the redirects: the redirect URI yields the token
 * parameters or an error, and the cancel URI yields a user-cancel exception. A dialog cancel or a
 * load error also ends the login. Every path goes through complete.
 */
package com.elravo.fzmobile.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * Facebook login in a web dialog: the OAuth page answers by redirecting to
 * fbconnect://success#access_token=... or fbconnect://cancel.
 */
public class FacebookWebViewDialog extends Dialog {

    public interface OnCompleteListener {
        /**
         * @param values the redirect's parameters (access_token, granted_scopes, ...), null on error
         * @param error null on success
         */
        void onComplete(Bundle values, Exception error);
    }

    private static final String OAUTH_URL = "https://m.facebook.com/dialog/oauth";

    private final String applicationId;
    private final List<String> permissions;
    private OnCompleteListener listener;

    public FacebookWebViewDialog(Activity activity, String applicationId, List<String> permissions, OnCompleteListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.applicationId = applicationId;
        this.permissions = permissions;
        this.listener = listener;
        // A back press or touch-outside cancel counts as the user declining. Once complete has run
        // the listener is null, so a later cancel reports nothing.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookTokenProvider.FunzayFacebookUserCanceledException());
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(FacebookTokenProvider.REDIRECT_URI)) {
                    // The token arrives in the fragment. Turning the first '#' into '?' lets Uri
                    // read it as query parameters; for example,
                    // ...success#access_token=abc&granted_scopes=email gives access_token=abc and
                    // granted_scopes=email.
                    Uri uri = Uri.parse(url.replaceFirst("#", "?"));
                    Bundle values = new Bundle();
                    for (String name : uri.getQueryParameterNames()) {
                        values.putString(name, uri.getQueryParameter(name));
                    }
                    // Either error key marks a failure even when a token is also present.
                    // error_message may be absent, which gives an exception with a null message.
                    if (values.containsKey("error") || values.containsKey("error_code")) {
                        complete(null, new FacebookTokenProvider.FunzayFacebookException(values.getString("error_message")));
                    } else {
                        complete(values, null);
                    }
                    // Returning true stops the WebView from trying to load the redirect URL
                    // itself; other URLs, such as the login pages, fall through to false and load
                    // normally.
                    return true;
                } else if (url.startsWith(FacebookTokenProvider.CANCEL_URI)) {
                    complete(null, new FacebookTokenProvider.FunzayFacebookUserCanceledException());
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error after the outcome has been reported still comes here, and complete
                // ignores it because the listener is already cleared.
                complete(null, new FacebookTokenProvider.FunzayFacebookException(description));
            }
        });
        setContentView(webView);
        // response_type asks for the token and the granted scopes in the redirect, and
        // display=touch asks for the mobile layout.
        Uri.Builder url = Uri.parse(OAUTH_URL).buildUpon()
                .appendQueryParameter("client_id", applicationId)
                .appendQueryParameter("redirect_uri", FacebookTokenProvider.REDIRECT_URI)
                .appendQueryParameter("response_type", "token,granted_scopes")
                .appendQueryParameter("display", "touch");
        if (permissions != null && !permissions.isEmpty()) {
            url.appendQueryParameter("scope", TextUtils.join(",", permissions));
        }
        webView.loadUrl(url.build().toString());
    }

    /**
     * Reports the first outcome only, and closes the dialog.
     */
    private void complete(Bundle values, Exception error) {
        // The listener is taken and cleared before the dialog is dismissed, so a cancel or load
        // error raised during or after dismissal finds null and cannot report a second outcome.
        OnCompleteListener current = listener;
        listener = null;
        if (isShowing()) {
            dismiss();
        }
        if (current != null) {
            current.onComplete(values, error);
        }
    }
}
