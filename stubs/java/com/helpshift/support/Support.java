/* Stand-in for the HelpShift SDK: opens its FAQ or conversation screen (here: an intent naming it) once installed. */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

import com.helpshift.Core;

public class Support {
	public static void showFAQs(Activity activity) {
		show(activity, "com.helpshift.FAQS");
	}

	public static void showConversation(Activity activity) {
		show(activity, "com.helpshift.CONVERSATION");
	}

	private static void show(Activity activity, String screen) {
		if (Core.isInstalled())
			activity.startActivity(new Intent(screen));
	}
}
