/* Stand-in for Google Play services auth: gives a token for a Google account that is on the device (the
 * device's accounts are the AccountManager's, empty until a test adds one); any other name fails. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	/**
	 * Never throws IOException or UserRecoverableAuthException; the token is built locally.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		for (Account a : AccountManager.get(context).getAccountsByType("com.google"))
			if (a.name.equals(accountName))
				return "gtoken-" + Integer.toHexString((accountName + scope).hashCode());
		throw new GoogleAuthException("BadUsername");
	}
}
