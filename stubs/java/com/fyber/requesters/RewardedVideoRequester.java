/* Stand-in for the Fyber SDK: asks for a rewarded video. It has none (a user who is offered no ad) unless a test
 * sets testVideo, the intent that would play one. */
package com.fyber.requesters;

import android.content.Context;

public class RewardedVideoRequester {
	public static android.content.Intent testVideo = null;

	private final RequestCallback mCallback;

	private RewardedVideoRequester(RequestCallback callback) {
		mCallback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}

	/**
	 * Answers at once on the calling thread, unlike the SDK's network request.
	 */
	public void request(Context context) {
		if (testVideo != null)
			mCallback.onAdAvailable(testVideo);
		else
			mCallback.onAdNotAvailable();
	}
}
