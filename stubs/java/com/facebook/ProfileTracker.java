/* Stand-in for the Facebook SDK: profile change listener; the stand-in never changes the profile. */
package com.facebook;

public abstract class ProfileTracker {
	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	/**
	 * Does nothing, as this tracker is never notified.
	 */
	public void stopTracking() {
	}
}
