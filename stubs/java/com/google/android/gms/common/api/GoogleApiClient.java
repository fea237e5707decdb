/* Stand-in for Google Play services: the connection to Play Games. It connects only for an account that has
 * signed in (signIn, done by the sign-in helper when the user completes the sign-in screen); it starts signed out. */
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private static String signedInAccount;
	private boolean connected;

	/** Connects without asking the user; true if an account has signed in. */
	public boolean connect() {
		// Connects at once and returns the result; the library's connect returns nothing and
		// reports through connection callbacks.
		connected = signedInAccount != null;
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void signIn(String accountName) {
		signedInAccount = accountName;
		connected = true;
	}

	public void signOut() {
		signedInAccount = null;
		connected = false;
	}

	public String getAccountName() {
		if (!connected)
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return signedInAccount;
	}
}
