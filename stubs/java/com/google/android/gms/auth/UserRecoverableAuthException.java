/* Stand-in for Google Play services auth: a token request that needs the user's consent first. */
package com.google.android.gms.auth;

/**
 * Lacks the library's getIntent for the consent screen.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	public UserRecoverableAuthException(String message) {
		super(message);
	}
}
