/* Stand-in for the LINE SDK: the signed-in user's profile and friends (FRIENDS; two to begin with). Without a
 * token a request fails. Listeners are called on the main thread. */
package jp.line.android.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

public class ApiClient {
	public static final List<User> FRIENDS = new CopyOnWriteArrayList<User>();

	static {
		FRIENDS.add(new User("U0000000000000000000000000000f001", "Friend One", "https://profile.line.example/f001"));
		FRIENDS.add(new User("U0000000000000000000000000000f002", "Friend Two", "https://profile.line.example/f002"));
	}

	private final LineAuthManager auth;

	public ApiClient(LineAuthManager auth) {
		this.auth = auth;
	}

	/**
	 * Answers from the locally held token, with a fixed display name, instead of asking LINE's
	 * servers.
	 */
	public void getMyProfile(ApiRequestFutureListener listener) {
		if (auth.getAccessToken() == null)
			complete(listener, new ApiRequestFuture<Profile>(FutureStatus.FAILED, null, new Exception("401 Unauthorized")));
		else
			complete(listener, new ApiRequestFuture<Profile>(FutureStatus.SUCCESS,
					new Profile(auth.getAccessToken().mid, "Stand-in User"), null));
	}

	/** start counts from 1; display is the page size. */
	public void getFriends(int start, int display, ApiRequestFutureListener<Users> listener) {
		if (auth.getAccessToken() == null) {
			complete(listener, new ApiRequestFuture<Users>(FutureStatus.FAILED, null, new Exception("401 Unauthorized")));
			return;
		}
		List<User> page = new ArrayList<User>();
		// Pages over the local FRIENDS list: start 2, display 5 gives only the second friend, and
		// start 0 gives an empty page.
		for (int i = start - 1; i >= 0 && i < FRIENDS.size() && page.size() < display; i++)
			page.add(FRIENDS.get(i));
		complete(listener, new ApiRequestFuture<Users>(FutureStatus.SUCCESS,
				new Users(page.size(), FRIENDS.size(), start, display, page), null));
	}

	@SuppressWarnings("unchecked")
	private static void complete(final ApiRequestFutureListener listener, final ApiRequestFuture future) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.requestComplete(future);
			}
		});
	}
}
