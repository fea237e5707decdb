/*
 * Obtains a Facebook access token for a caller-supplied callback. authorize first tries the native
 * Facebook app through a proxy intent, and falls back to a web view dialog. Native-app results
 * come back through onActivityResult, which maps the returned error extras to exception types and
 * hands them to onKatanaComplete. onKatanaComplete either finishes the login or retries it in the
 * web view. Both paths end in onComplete, which checks the granted scopes against the requested
 * permissions and calls onSuccess or onError. The callback, permissions, app id and token live in
 * fields shared across these calls, so one instance serves one login at a time.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Authorizes to facebook and returns access token.
 * 
 */
public class FacebookTokenProvider implements FacebookProvider, FacebookWebViewDialog.OnCompleteListener {

    public static final String ACCESS_TOKEN_RESULT = "access_token";
    public static final String GRANTED_SCOPES_RESULT = "granted_scopes";

    /**
     * Tags the native-login activity request so onActivityResult can ignore results meant for
     * other requests.
     */
    public static final int FZ_FACEBOOK_REQUEST_CODE = 47806;
    /**
     * Sentinel error code, kept when error_code is absent or not a number.
     */
    public static final int INVALID_ERROR_CODE = -1;

	static final String CANCEL_URI = "fbconnect://cancel";
	static final String REDIRECT_URI = "fbconnect://success";

    private static final Logger logger = Logger.getLogger("FacebookTokenProvider");
	
	private FacebookCallback mCallback;
	private String mAccessToken;
    /**
     * Used whenever authorize receives a null or empty application id.
     */
    private String mApplicationId = "YOUR_FACEBOOK_APP_ID";
    private List<String> mPermissions;
	
	public FacebookTokenProvider() { }
	
	@Override
	public void authorize(Activity activity, String applicationId, List<String> permissions, FacebookCallback callback) {
        // The app id is stored before the argument check, so even a call rejected with
        // IllegalArgumentException changes it.
        if ( !TextUtils.isEmpty(applicationId) ) {
            mApplicationId = applicationId;
        } else {
            mApplicationId = "YOUR_FACEBOOK_APP_ID";
        }
		if ( activity == null || callback == null ) {
			throw new IllegalArgumentException();
		}
		
		this.mCallback = callback;
        mPermissions = permissions;

        // The native app is tried first. tryWebViewLogin only returns false for a null activity,
        // which was already rejected above, so the web view always opens when the native path did
        // not start.
        if ( tryKatanaProxyLogin(activity) ) {
            return;
        }
		if ( tryWebViewLogin(activity) ) {
            return;
        }
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if ( requestCode != FZ_FACEBOOK_REQUEST_CODE ) {
            return;
        }
        // A missing result intent counts as a user cancel, which ends the login with onError and
        // no web view retry.
        if ( data == null ) {
            onKatanaComplete(activity, null, new FunzayFacebookUserCanceledException());
        } else {
            if ( resultCode == Activity.RESULT_CANCELED ) {
                onKatanaComplete(activity, data.getExtras(), new FunzayFacebookUserCanceledException());
            } else if ( resultCode != Activity.RESULT_OK ) {
                onKatanaComplete(activity, data.getExtras(), new FunzayFacebookException("Unhandled error on funzay facebook katana auth"));
            } else {
                Bundle extras = data.getExtras();
                // Each error field is read under two alternative key names, so either naming
                // reported by the native app is recognised.
                String error = extras.getString("error");
                if (error == null) {
                    error = extras.getString("error_type");
                }
                String errorCodeString = extras.getString("error_code");
                String errorMessage = extras.getString("error_message");
                if (errorMessage == null) {
                    errorMessage = extras.getString("error_description");
                }
                // No error fields counts as success, but onKatanaComplete still requires an
                // access_token entry and otherwise falls back to the web view.
                if ( error == null && errorCodeString == null && errorMessage == null ) {
                    onKatanaComplete(activity, extras, null);
                } else {
                    // For example, error_code "190" becomes 190. A null or non-numeric value makes
                    // parseInt throw NumberFormatException, so -1 stays.
                    int errorCode = INVALID_ERROR_CODE;
                    try {
                        errorCode = Integer.parseInt(errorCodeString);
                    } catch (NumberFormatException ne) {
                        // ignore unparseable error code
                    }
                    if ( "service_disabled".equals(error) || "AndroidAuthKillSwitchException".equals(error) ) {
                        // disabled service: the webview dialog is tried instead
                        onKatanaComplete(activity, extras, new FunzayFacebookException(error));
                    } else if ( "access_denied".equals(error) || "OAuthAccessDeniedException".equals(error) ) {
                        // A denial is mapped to the cancel type, which onKatanaComplete passes
                        // straight to onComplete without retrying in the web view.
                        onKatanaComplete(activity, extras, new FunzayFacebookUserCanceledException());
                    } else {
                        // Any other error becomes a service exception carrying the parsed code.
                        // onKatanaComplete then logs it and retries the login in the web view.
                        onKatanaComplete(activity, extras, new FunzayFacebookServiceException(errorCode, error, errorMessage));
                    }
                }
            }
        }
	}

	@Override
	public String getAccessToken() {
		// An empty token is reported as null, the same as no token.
		return TextUtils.isEmpty(mAccessToken) ? null : mAccessToken;
	}

    /**
     * The dialog reports its result back through onComplete, because this provider is passed as
     * its listener.
     */
    private Boolean tryWebViewLogin(Activity activity) {
        if ( activity == null ) {
            return Boolean.FALSE;
        } else {
            new FacebookWebViewDialog(activity, mApplicationId, mPermissions, this).show();
            return Boolean.TRUE;
        }
    }

    private Boolean tryKatanaProxyLogin(Activity activity) {
        // A null intent means the native login cannot be launched, and authorize moves on to the
        // web view.
        Intent intent = FacebookTokenUtils.createProxyAuthIntent(activity, mApplicationId, mPermissions);
        if (intent == null) {
            return Boolean.FALSE;
        }
        try {
            Intent proxyIntent = new Intent(activity, FunzayFacebookProxyActivity.class);
            // If FunzayFacebookProxyActivity is declared, it is started with the login extras plus
            // originPackage, and this provider is registered statically so the proxy can deliver
            // the result. Otherwise the caller's activity receives the result and must forward
            // onActivityResult here.
            if ( activity.getPackageManager().resolveActivity(proxyIntent, 0) != null ) {
                proxyIntent.putExtras(intent.getExtras());
                proxyIntent.putExtra("originPackage", intent.getComponent().getPackageName());
                FunzayFacebookProxyActivity.setFacebookProvider(this);
                activity.startActivity(proxyIntent);
            } else {
                activity.startActivityForResult(intent, FZ_FACEBOOK_REQUEST_CODE);
            }
        } catch (ActivityNotFoundException e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void onKatanaComplete(Activity activity, Bundle values, Exception error) {
        // A token with no error, or a user cancel, finishes the login. Every other outcome, for
        // example service_disabled or a success without access_token, is logged and retried in the
        // web view.
        if ( error == null && values.containsKey(ACCESS_TOKEN_RESULT) ) {
            onComplete(values, error);
        } else if ( error instanceof FunzayFacebookUserCanceledException ) {
            onComplete(values, error);
        } else {
            logger.log(Level.INFO, "Facebook authorization through native application failed. Try webview", error);
            if ( !tryWebViewLogin(activity) ) {
                // Reached only when activity is null, because the web view cannot be shown without
                // one.
                onComplete(null, new FunzayFacebookException("Can't create webview dialog: activity is null."));
            }
        }
    }
	
	@Override
	public void onComplete(Bundle values, Exception error) {
		if ( error == null ) {
			mAccessToken = values.getString(ACCESS_TOKEN_RESULT);
            String grantedScopes = values.getString(GRANTED_SCOPES_RESULT);
            // Example: requested [email, user_friends] with granted_scopes "email,public_profile"
            // means user_friends is missing, so the token is cleared and onError fires. An absent
            // or empty granted_scopes value skips this check.
            if (!TextUtils.isEmpty(grantedScopes) ) {
                List<String> grantedPerms = Arrays.asList(grantedScopes.split(","));
                for (String perm : mPermissions) {
                    if (!grantedPerms.contains(perm)) {
                        mAccessToken = null;
                        logger.log(Level.INFO, "Funzay facebook authorization returns withount granted permission: " + perm + ". Aborted.");
                    }
                }
            }
			// Without a callback, the result is only kept in mAccessToken for getAccessToken.
			if ( mCallback != null ) {
                if ( mAccessToken != null ) {
                    mCallback.onSuccess(mAccessToken);
                } else {
                    mCallback.onError();
                }
			}
		} else {
			if ( mCallback != null ) {
				mCallback.onError();
			}
		}
	}

    /**
     * Base type for login failures. The cancel subtype skips the web view retry, and the service
     * subtype keeps the native app's code and error key.
     */
    public static class FunzayFacebookException extends Exception {
        private static final long serialVersionUID = 9212908738766094378L;

        public FunzayFacebookException() {
            super();
        }

        public FunzayFacebookException(Throwable error) {
            super(error);
        }

        public FunzayFacebookException(String errorMessage) {
            super(errorMessage);
        }
    }

    public static class FunzayFacebookUserCanceledException extends FunzayFacebookException {
        private static final long serialVersionUID = 8285661805649297313L;
    }

    public static class FunzayFacebookServiceException extends FunzayFacebookException {
        private static final long serialVersionUID = 3906644222634022552L;
        private int errorCode = INVALID_ERROR_CODE;
        private String error;

        public FunzayFacebookServiceException(int errorCode, String error, String errorMessage) {
            super(errorMessage);
            this.errorCode = errorCode;
            this.error = error;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getError() {
            return error;
        }
    }
}
