/*
 * Opens the Helpshift FAQ and conversation screens. Both show methods move to the UI thread,
 * install the SDK there on first use through EnsureInit, and show their screen only once an
 * install has succeeded; mInited is the flag they share to record that.
 */
package com.elravo.mycountry2020;

import com.helpshift.Core;
import com.helpshift.support.Support;

// The newer support desk (FAQ and conversation), used when the server turns it on (sas_new_support)
public class HelpShift {

	protected static final String API_KEY = "HELPSHIFT_API_KEY_PLACEHOLDER";
	protected static final String DOMAIN = "helpshift.example";
	protected static final String APP_ID = "HELPSHIFT_APP_ID_PLACEHOLDER";

	protected static boolean mInited = false;

	/**
	 * Needs SDLActivity.mSingleton to be set. If install throws, mInited stays false and the next
	 * call tries again.
	 */
	public static void EnsureInit() {
		if (mInited || SDLActivity.mSingleton == null)
			return;

		try {
			Core.install(SDLActivity.mSingleton.getApplication(), API_KEY, DOMAIN, APP_ID);
			mInited = true;
		} catch (Exception e) {
			IntLog.d("support", "HelpShift install failed: " + e);
		}
	}

	/**
	 * Reports only an earlier install; it never installs.
	 */
	public static boolean Available() {
		return mInited;
	}

	public static void ShowFaq() {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EnsureInit();
				if (mInited)
					Support.showFAQs(SDLActivity.mSingleton);
			}
		});
	}

	public static void ShowSupport() {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EnsureInit();
				if (mInited)
					Support.showConversation(SDLActivity.mSingleton);
			}
		});
	}
}
