/* Stand-in for the Swrve SDK: SwrveSDK's static event entry point, which only logs what it is given. */
package com.swrve.sdk;

import android.util.Log;

import java.util.Map;

public class SwrveSDK {
	public static void event(String name, Map<String, String> payload) {
		Log.d("SwrveSDK", "event " + name + " " + payload);
	}
}
