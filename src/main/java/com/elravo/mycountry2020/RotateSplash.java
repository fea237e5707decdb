/*
 * Holds one inflated cover view for the activity and toggles it. Show puts it on top of the
 * content, and Hide only makes it GONE.
 */
package com.elravo.mycountry2020;

import android.view.View;
import android.view.ViewGroup;

/**
 * Plain cover (layout rotate_splash) laid over the game while the screen turns, so the frame
 * drawn for the old orientation is not seen stretched. Built shown; SDLActivity hides it once a
 * frame of the new orientation is drawn.
 */
public class RotateSplash {
	private final SDLActivity mActivity;
	private final View mCover;

	public RotateSplash(SDLActivity activity) {
		mActivity = activity;
		mCover = View.inflate(activity, R.layout.rotate_splash, null);
		Show();
	}

	public void Show() {
		// setContentView drops views added earlier, so the cover is added again when detached
		if (mCover.getParent() == null) {
			mActivity.addContentView(mCover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mCover.bringToFront();
		}
		// Visibility is set after attaching because Hide leaves the view attached but GONE.
		mCover.setVisibility(View.VISIBLE);
	}

	public void Hide() {
		mCover.setVisibility(View.GONE);
	}
}
