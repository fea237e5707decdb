/* Stand-in for the Facebook SDK: the signed-in user's token. Starts signed out; a login the test completes (or a test's own setCurrentAccessToken) signs a user in. */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
	private static AccessToken current;

	private final String token;
	private final String userId;
	private final Date expires;
	private final Set<String> permissions;

	public AccessToken(String token, String userId, Date expires, Collection<String> permissions) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = current;
		current = token;
		// Trackers are called at once on the caller's thread, even for an unchanged token; the SDK
		// broadcasts only a changed token.
		AccessTokenTracker.changed(old, token);
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + token + " permissions:" + permissions + "}";
	}
}
