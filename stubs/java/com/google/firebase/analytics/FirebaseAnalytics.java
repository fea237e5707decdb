/* Stand-in for Firebase Analytics: the per-process instance. */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Offers no logEvent or other calls, only the shared instance.
 */
public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
			Log.d("FirebaseAnalytics", "instance created");
		}
		return instance;
	}
}
