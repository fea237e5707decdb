/* Stand-in for the Facebook SDK: app event logging. Events are kept in LOGGED ("name", "name value", plus the parameters). */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
	public static final List<String> LOGGED = new CopyOnWriteArrayList<String>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	/**
	 * Does nothing, not even the SDK's app activation event.
	 */
	public static void activateApp(Context context, String applicationId) {
	}

	public void logEvent(String eventName) {
		LOGGED.add(eventName);
	}

	public void logEvent(String eventName, Bundle parameters) {
		LOGGED.add(eventName + " " + parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		LOGGED.add(eventName + " " + valueToSum + " " + parameters);
	}
}
