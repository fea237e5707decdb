/* Stand-in for the Twitter SDK: a signed-in user. */
package com.twitter.sdk.android.core;

public class TwitterSession {
	private final long userId;
	private final String userName;
	/**
	 * A bare token string with no secret, whereas the library's session holds a TwitterAuthToken.
	 */
	private final String token;

	public TwitterSession(long userId, String userName, String token) {
		this.userId = userId;
		this.userName = userName;
		this.token = token;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getToken() {
		return token;
	}
}
