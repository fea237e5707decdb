/* Stand-in for the video-ad SDK: one ad unit of a placement. It has no ad to give (a user who is offered no ad) unless
 * a test sets testFill; showing or clicking an ad opens the SDK's screen (here: an intent naming it). */
package com.videoad;

import android.app.Activity;
import android.content.Intent;

public class VideoAd {
	public interface Listener {
		void onLoaded(VideoAd ad);

		void onFailed(VideoAd ad, String error);
	}

	public static boolean testFill = false;

	private final Activity mActivity;
	private final String mPlacementId;
	private int mWidth;
	private int mHeight;

	public VideoAd(Activity activity, String placementId) {
		mActivity = activity;
		mPlacementId = placementId;
	}

	public void load(int width, int height, Listener listener) {
		mWidth = width;
		mHeight = height;
		if (testFill)
			listener.onLoaded(this);
		else
			listener.onFailed(this, "no fill");
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void show() {
		mActivity.startActivity(new Intent("com.videoad.SHOW").putExtra("placement", mPlacementId));
	}

	public void click() {
		mActivity.startActivity(new Intent("com.videoad.CLICK").putExtra("placement", mPlacementId));
	}
}
