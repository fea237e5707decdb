/* Stand-in for the Twitter SDK: holds the active session. Starts signed out. */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	/**
	 * Held in memory only, whereas the library persists sessions across app restarts.
	 */
	private T active;

	public T getActiveSession() {
		return active;
	}

	public void setActiveSession(T session) {
		active = session;
	}

	public void clearActiveSession() {
		active = null;
	}
}
