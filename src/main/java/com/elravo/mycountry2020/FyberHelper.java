/*
 * Keeps at most one rewarded video intent ready and plays it for the engine. The video activity's
 * result must reach onActivityResult, which asks the currency server for the reward and requests
 * the next video. Init must run first, since every request uses the stored activity.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.requesters.VirtualCurrencyResponse;

// Rewarded videos: one video is kept ready; a video watched to its end earns the coins the
// currency server reports, which go to the engine (mcFyberVideoAward).
public class FyberHelper {

	protected static final String APP_ID = "FYBER_APP_ID_PLACEHOLDER";
	protected static final String SECURITY_TOKEN = "FYBER_SECURITY_TOKEN_PLACEHOLDER";
	/**
	 * Request code of the video activity; onActivityResult ignores other codes.
	 */
	protected static final int REQUEST_VIDEO = 8413;

	protected static SDLActivity mActivity = null;
	/**
	 * The ready video, or null while none is ready. It is volatile because playVideo reads it on
	 * the engine thread.
	 */
	protected static volatile Intent mVideo = null;
	protected static volatile boolean mPlaying = false;

	public static void Init(SDLActivity activity) {
		mActivity = activity;
		mPlaying = false;

		try {
			Fyber.with(APP_ID, activity).withSecurityToken(SECURITY_TOKEN).start();
		} catch (Exception e) {
			IntLog.d("fyber", "Start failed: " + e);
		}

		RequestVideo();
	}

	protected static void RequestVideo() {
		// Cleared first, so isVideoAvailable reports false until onAdAvailable stores a new
		// intent.
		mVideo = null;
		RewardedVideoRequester.create(new RequestCallback() {
			@Override
			public void onAdAvailable(Intent intent) {
				IntLog.d("fyber", "Video available");
				mVideo = intent;
			}

			@Override
			public void onAdNotAvailable() {
				IntLog.d("fyber", "No video");
			}

			@Override
			public void onRequestError(String error) {
				IntLog.d("fyber", "Video request failed: " + error);
			}
		}).request(mActivity);
	}

	public static boolean isVideoAvailable() {
		return mVideo != null;
	}

	public static boolean isVideoPlaying() {
		return mPlaying;
	}

	// Called from the engine thread
	public static void playVideo() {
		if (mActivity == null || mPlaying)
			return;

		final Intent video = mVideo;
		// The intent is taken and mPlaying set before posting, so a second playVideo can neither
		// start the same video nor pass the check above.
		if (video != null) {
			mVideo = null;
			mPlaying = true;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no video ready, the call only requests one, and the engine has to call
				// again later.
				if (video == null)
					RequestVideo();
				else
					mActivity.startActivityForResult(video, REQUEST_VIDEO);
			}
		});
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_VIDEO)
			return;

		mPlaying = false;

		String status = data == null ? null : data.getStringExtra(RewardedVideoActivity.ENGAGEMENT_STATUS);
		IntLog.d("fyber", "Video closed: " + resultCode + " " + status);

		// Only a video that was watched to its end and closed with RESULT_OK is rewarded.
		if (resultCode == Activity.RESULT_OK && RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE.equals(status)) {
			VirtualCurrencyRequester.create(new VirtualCurrencyCallback() {
				@Override
				public void onSuccess(VirtualCurrencyResponse response) {
					int amount = (int) response.getDeltaOfCoins();
					// The coin delta is cut to an int, and zero or negative amounts are not sent
					// to the engine.
					if (amount > 0)
						SDLMain.mcFyberVideoAward(amount);
				}

				@Override
				public void onError(String error) {
					IntLog.d("fyber", "Currency request failed: " + error);
				}
			}).request(mActivity);
		}

		// Runs after every close, rewarded or not, so that a new video is always on its way.
		RequestVideo();
	}
}
