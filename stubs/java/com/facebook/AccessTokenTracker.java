/* Stand-in for the Facebook SDK: tells its subclass when the current token changes, from construction until stopTracking. */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
	private static final List<AccessTokenTracker> tracking = new CopyOnWriteArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		tracking.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		tracking.remove(this);
	}

	static void changed(AccessToken oldToken, AccessToken newToken) {
		for (AccessTokenTracker t : tracking)
			t.onCurrentAccessTokenChanged(oldToken, newToken);
	}
}
