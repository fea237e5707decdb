/* Stand-in for the Facebook SDK: SDK start-up. */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static Context context;

	/**
	 * Only keeps the context, without the SDK's other start-up work.
	 */
	public static void sdkInitialize(Context applicationContext) {
		context = applicationContext;
	}

	static Context getApplicationContext() {
		return context;
	}
}
