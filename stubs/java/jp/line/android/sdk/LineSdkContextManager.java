/* Stand-in for the LINE SDK: the SDK's entry point. */
package jp.line.android.sdk;

import android.app.Application;

public class LineSdkContextManager {
	private static LineSdkContext context;

	public static void initialize(Application app) {
		if (context == null)
			context = new LineSdkContext();
	}

	public static LineSdkContext getSdkContext() {
		if (context == null)
			throw new IllegalStateException("LineSdkContextManager.initialize was not called");
		return context;
	}
}
