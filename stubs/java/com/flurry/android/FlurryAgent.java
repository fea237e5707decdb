/* Stand-in for the Flurry SDK: the agent, which only logs what it is given. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Sends nothing; each call only writes to logcat, and setLogEnabled is ignored.
 */
public final class FlurryAgent {
	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String apiKey) {
		Log.d("Flurry", "init " + apiKey);
	}

	public static void onStartSession(Context context) {
		Log.d("Flurry", "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.d("Flurry", "onEndSession");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d("Flurry", "logEvent " + eventId + " " + parameters);
	}
}
