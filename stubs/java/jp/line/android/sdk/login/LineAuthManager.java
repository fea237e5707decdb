/* Stand-in for the LINE SDK: login state. Starts signed out. login() opens the (stand-in) LINE login activity and
 * returns a pending future; the user's answer is given by a test's own call to answerLogin. */
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.line.android.sdk.exception.LineSdkLoginError;
import jp.line.android.sdk.exception.LineSdkLoginException;
import jp.line.android.sdk.model.AccessToken;

public class LineAuthManager {
	public static final String ACTION_LOGIN = "jp.line.standin.LOGIN";
	public static final String USER_MID = "U00000000000000000000000000000001";

	private AccessToken token;
	private LineLoginFuture pending;
	private int tokens = 0;
	private final List<OnAccessTokenChangedListener> listeners = new CopyOnWriteArrayList<OnAccessTokenChangedListener>();

	public AccessToken getAccessToken() {
		return token;
	}

	public LineLoginFuture login(Activity activity) {
		pending = new LineLoginFuture();
		activity.startActivity(new Intent(ACTION_LOGIN));
		return pending;
	}

	public void logout() {
		token = null;
	}

	public void addOnAccessTokenChangedListener(OnAccessTokenChangedListener listener) {
		listeners.add(listener);
	}

	/** Test hook: the user finishes the pending login (SUCCESS, CANCELED or FAILED, the latter with the given error). */
	public void answerLogin(LineLoginFuture.ProgressOfLogin progress, LineSdkLoginError error) {
		LineLoginFuture future = pending;
		pending = null;
		if (future == null)
			return;
		if (progress == LineLoginFuture.ProgressOfLogin.SUCCESS) {
			token = new AccessToken(USER_MID, "line-token-" + (++tokens));
			for (OnAccessTokenChangedListener l : listeners)
				l.onAccessTokenChanged(token);
		}
		future.complete(progress, progress == LineLoginFuture.ProgressOfLogin.FAILED ? new LineSdkLoginException(error) : null);
	}
}
