/* Stand-in for the Twitter SDK: the SDK's entry point. */
package com.twitter.sdk.android.core;

public class TwitterCore {
	/**
	 * Needs no initialization first, unlike the library's instance.
	 */
	private static final TwitterCore instance = new TwitterCore();
	private final SessionManager<TwitterSession> sessions = new SessionManager<TwitterSession>();

	public static TwitterCore getInstance() {
		return instance;
	}

	public SessionManager<TwitterSession> getSessionManager() {
		return sessions;
	}
}
