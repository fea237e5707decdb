/* Stand-in for Crashlytics Answers: the event logger, which only logs the events it is given. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	/**
	 * Only logged here; Answers sends each event to its servers.
	 */
	public void logLevelEnd(LevelEndEvent event) {
		Log.d("Answers", "logLevelEnd " + event);
	}

	public void logShare(ShareEvent event) {
		Log.d("Answers", "logShare " + event);
	}

	public void logCustom(CustomEvent event) {
		Log.d("Answers", "logCustom " + event);
	}

	public void logPurchase(PurchaseEvent event) {
		Log.d("Answers", "logPurchase " + event);
	}

	public void logLogin(LoginEvent event) {
		Log.d("Answers", "logLogin " + event);
	}
}
