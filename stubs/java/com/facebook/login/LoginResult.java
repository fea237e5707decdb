/* Stand-in for the Facebook SDK: a finished login. */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Lacks the SDK's getters for the token and permission sets.
 */
public class LoginResult {
	private final AccessToken accessToken;
	private final Set<String> granted;
	private final Set<String> declined;

	public LoginResult(AccessToken accessToken, Set<String> granted, Set<String> declined) {
		this.accessToken = accessToken;
		this.granted = granted;
		this.declined = declined;
	}

	@Override
	public String toString() {
		return "{LoginResult token:" + accessToken + " granted:" + granted + " declined:" + declined + "}";
	}
}
