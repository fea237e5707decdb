/*
 * mAds maps each placement to its last loaded ad; it is filled on load and read by show and by the
 * click area. Only one click area exists at a time, and mClickPlace names its placement so
 * UnregisterClick removes it only for that placement. Every public method queues its work on the
 * UI thread.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.videoad.VideoAd;

import java.util.HashMap;

// Video ad units that the engine draws in its own screens: it asks for a unit of a placement
// (answered by mcVideoLoad once the ad is there), shows it, and places the unit's click area on screen.
public class VideoAds {

	/**
	 * A later load for the same placement replaces the earlier ad.
	 */
	protected static HashMap<String, VideoAd> mAds = new HashMap<String, VideoAd>();
	protected static View mClickArea = null;
	protected static String mClickPlace = null;

	// All calls come from the engine thread
	public static void VideoLoad(final Activity activity, final String placeID, final int height, final int width) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new VideoAd(activity, placeID).load(width, height, new VideoAd.Listener() {
					@Override
					public void onLoaded(VideoAd ad) {
						// Stored before the engine is told, so a VideoShow that follows
						// mcVideoLoad finds the ad.
						mAds.put(placeID, ad);
						SDLMain.mcVideoLoad(placeID, ad.getWidth(), ad.getHeight());
					}

					@Override
					public void onFailed(VideoAd ad, String error) {
						// A failed load keeps any earlier ad for the placement and tells the
						// engine nothing.
						IntLog.d("videoads", "No ad for " + placeID + ": " + error);
					}
				});
			}
		});
	}

	public static void VideoShow(Activity activity, final String placeID, int height) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A placement with no loaded ad shows nothing.
				VideoAd ad = mAds.get(placeID);
				if (ad != null)
					ad.show();
			}
		});
	}

	public static void RegisterClick(final String placeID, final int x, final int y, final int width, final int height) {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops the previous click area, whatever its placement.
				RemoveClickArea();

				mClickPlace = placeID;
				mClickArea = new View(SDLActivity.mSingleton);
				mClickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The ad is looked up at click time, so after a reload the newer ad is the
						// one clicked.
						VideoAd ad = mAds.get(placeID);
						if (ad != null)
							ad.click();
					}
				});
				// Added on top of the activity's content, positioned by Place's margins.
				SDLActivity.mSingleton.addContentView(mClickArea, Place(x, y, width, height));
			}
		});
	}

	public static void UpdateUnitPosition(final int x, final int y, final int width, final int height) {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Moves the current click area whatever its placement; with none it does nothing.
				if (mClickArea != null)
					mClickArea.setLayoutParams(Place(x, y, width, height));
			}
		});
	}

	public static void UnregisterClick(final String placeID) {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (placeID.equals(mClickPlace))
					RemoveClickArea();
			}
		});
	}

	protected static FrameLayout.LayoutParams Place(int x, int y, int width, int height) {
		// Example: Place(10, 20, 300, 250) gives a 300 by 250 box with its left edge at 10 and its
		// top at 20.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}

	protected static void RemoveClickArea() {
		if (mClickArea != null && mClickArea.getParent() != null)
			((android.view.ViewGroup) mClickArea.getParent()).removeView(mClickArea);
		mClickArea = null;
		mClickPlace = null;
	}
}
