/* Stand-in for Google Analytics: a tracker, which logs each hit it is sent under its configuration's name. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String config;
	private String screenName;

	Tracker(String config) {
		this.config = config;
	}

	/**
	 * The flag is ignored.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d("GoogleAnalytics", config + " send " + (screenName == null ? "" : "screen=" + screenName + " ") + hit);
	}
}
