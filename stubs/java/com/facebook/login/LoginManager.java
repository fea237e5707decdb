/* Stand-in for the Facebook SDK: login. A login opens the (stand-in) login activity for a result; the result that
 * reaches CallbackManager.onActivityResult decides: RESULT_OK signs the user in with the permissions asked for, less
 * those in the result's EXTRA_DECLINED; RESULT_CANCELED cancels, or fails with the result's EXTRA_ERROR. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
	public static final int REQUEST_CODE = 0xFB01;
	public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_DECLINED = "declined";
	public static final String EXTRA_ERROR = "error";
	public static final String USER_ID = "100000000000001";

	private static final LoginManager instance = new LoginManager();
	private static int tokens = 0;

	private List<String> mAsked = new ArrayList<String>();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			public void onActivityResult(int resultCode, Intent data) {
				finish(resultCode, data, callback);
			}
		});
	}

	/**
	 * Any permissions are passed on; the SDK rejects publish permissions here, and read
	 * permissions in logInWithPublishPermissions.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logOut() {
		// Only clears the token; the SDK's log-out also clears the current profile.
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		mAsked = new ArrayList<String>(permissions);
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	private void finish(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode != Activity.RESULT_OK) {
			if (data != null && data.getStringExtra(EXTRA_ERROR) != null)
				callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
			else
				callback.onCancel();
			return;
		}
		Set<String> declined = new HashSet<String>();
		if (data != null && data.getStringArrayListExtra(EXTRA_DECLINED) != null)
			declined.addAll(data.getStringArrayListExtra(EXTRA_DECLINED));
		Set<String> granted = new HashSet<String>();
		AccessToken old = AccessToken.getCurrentAccessToken();
		if (old != null)
			granted.addAll(old.getPermissions());
		for (String p : mAsked)
			if (!declined.contains(p))
				granted.add(p);
		// Every token here lasts a fixed 60 days from now: 60 × 24 × 3600 × 1000 ms.
		AccessToken token = new AccessToken("standin-token-" + (++tokens), USER_ID,
				new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), granted);
		AccessToken.setCurrentAccessToken(token);
		callback.onSuccess(new LoginResult(token, granted, declined));
	}
}
