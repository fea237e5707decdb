/* Stand-in for the HelpShift SDK: installing the support SDK for an app; it reaches no server. */
package com.helpshift;

import android.app.Application;

public class Core {
	static boolean installed = false;

	public static void install(Application application, String apiKey, String domainName, String appId) {
		// The key, domain and app id are not checked, whereas the SDK throws InstallException for
		// invalid ones.
		installed = application != null;
	}

	public static boolean isInstalled() {
		return installed;
	}
}
