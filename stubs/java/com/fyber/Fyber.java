/* Stand-in for the Fyber SDK: starting the SDK for an app id; it reaches no server. */
package com.fyber;

import android.app.Activity;

public class Fyber {
	private Fyber() {
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber();
	}

	/**
	 * The token is ignored.
	 */
	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
	}
}
