/* Stand-in for the AppsFlyer SDK: the tracker singleton, which only logs what it is given. No conversion data
 * ever arrives, so a registered listener is never called. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void startTracking(Application application, String devKey) {
		Log.d("AppsFlyer", "startTracking " + devKey);
	}

	public void setCustomerUserId(String id) {
		Log.d("AppsFlyer", "setCustomerUserId " + id);
	}

	public void setCurrencyCode(String code) {
		Log.d("AppsFlyer", "setCurrencyCode " + code);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
	}

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
	}

	public String getAppsFlyerUID(Context context) {
		// Always empty here, where the AppsFlyer SDK returns the ID it made for this install.
		return "";
	}
}
