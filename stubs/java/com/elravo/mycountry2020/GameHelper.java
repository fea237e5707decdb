/* Stand-in for Google's Play Games sign-in helper (BaseGameUtils GameHelper), in the package where the game names it.
 * onStart connects without asking the user, which works only for an account that signed in before; with no
 * automatic sign-in attempts left it then reports a failed sign-in. beginUserInitiatedSignIn opens the (stand-in)
 * sign-in screen for a result: RESULT_OK signs the account in (extra "authAccount", or a default name), anything else
 * fails. */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final int RC_RESOLVE = 9001;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.standin.SIGN_IN";
	public static final String DEFAULT_ACCOUNT = "player@gmail.example";

	public GoogleApiClient mGoogleApiClient = null;
	public boolean mConnectOnStart = true;

	private Activity mActivity;
	private GameHelperListener mListener;
	private int mMaxAutoSignInAttempts = 3;
	private int mAutoSignInAttempts = 0;

	public GameHelper(Activity activity, int clientsToUse) {
		// clientsToUse is ignored here; the real helper builds its client with only the APIs it
		// names.
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled) {
	}

	public void setMaxAutoSignInAttempts(int max) {
		mMaxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		mGoogleApiClient = new GoogleApiClient();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (!mConnectOnStart)
			return;
		if (mGoogleApiClient.connect())
			mListener.onSignInSucceeded();
		else if (mAutoSignInAttempts++ >= mMaxAutoSignInAttempts)
			mListener.onSignInFailed();
		else
			startSignIn();
	}

	public void onStop() {
		mGoogleApiClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn())
			mListener.onSignInSucceeded();
		else
			startSignIn();
	}

	public void signOut() {
		mGoogleApiClient.signOut();
		mConnectOnStart = false;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE)
			return;
		if (responseCode == Activity.RESULT_OK) {
			String account = intent != null ? intent.getStringExtra("authAccount") : null;
			mGoogleApiClient.signIn(account != null ? account : DEFAULT_ACCOUNT);
			mListener.onSignInSucceeded();
		} else {
			mConnectOnStart = false;
			mListener.onSignInFailed();
		}
	}

	private void startSignIn() {
		mActivity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_RESOLVE);
	}
}
