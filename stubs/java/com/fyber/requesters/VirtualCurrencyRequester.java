/* Stand-in for the Fyber SDK: asks how many coins the user earned since the last request. None (a user who saw no
 * ad) unless a test sets testDeltaOfCoins. */
package com.fyber.requesters;

import android.content.Context;

public class VirtualCurrencyRequester {
	public static double testDeltaOfCoins = 0;

	private final VirtualCurrencyCallback mCallback;

	private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
		mCallback = callback;
	}

	public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
		return new VirtualCurrencyRequester(callback);
	}

	/**
	 * Answers at once on the calling thread and never calls onError.
	 */
	public void request(Context context) {
		double delta = testDeltaOfCoins;
		testDeltaOfCoins = 0;
		mCallback.onSuccess(new VirtualCurrencyResponse(delta));
	}
}
