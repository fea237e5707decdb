/* Stand-in for the Twitter SDK: sign-in. authorize() opens the (stand-in) authorization activity for a result;
 * RESULT_OK signs the user in (EXTRA_USER_ID / EXTRA_USER_NAME may name the user), anything else fails. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
	public static final int REQUEST_CODE = 140;
	public static final String ACTION_AUTHORIZE = "com.twitter.standin.AUTHORIZE";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_USER_NAME = "screen_name";

	private Callback<TwitterSession> pending;

	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		pending = callback;
		activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || pending == null)
			return;
		Callback<TwitterSession> callback = pending;
		pending = null;
		if (resultCode != Activity.RESULT_OK) {
			callback.failure(new TwitterException("Authorization failed, request was canceled."));
			return;
		}
		// Missing extras give a fixed id and name, and the token is built from the id, whereas the
		// library's session carries the token and secret the service issued.
		long id = data != null ? data.getLongExtra(EXTRA_USER_ID, 4000000001L) : 4000000001L;
		String name = data != null && data.getStringExtra(EXTRA_USER_NAME) != null ? data.getStringExtra(EXTRA_USER_NAME) : "standin_user";
		TwitterSession session = new TwitterSession(id, name, "standin-" + id);
		TwitterCore.getInstance().getSessionManager().setActiveSession(session);
		callback.success(new Result<TwitterSession>(session, null));
	}
}
