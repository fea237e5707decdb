/*
 * Init registers a receiver for ringer mode changes that calls CheckSound, and Deinit removes it;
 * a non-null mReceiver marks the registered state. CheckSound compares the current mode with
 * mMuted and calls the engine only on a change.
 */
package com.elravo.mycountry2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

// Follows the phone's sound mode: a silent or vibrating phone mutes the game's sound (mcSetMutedState).
// The game starts unmuted, so only a change of that is told to the engine.
public class Ringer {

	/**
	 * The last state sent to the engine: 0 is sound on, 1 is muted.
	 */
	protected static int mMuted = 0;
	protected static BroadcastReceiver mReceiver = null;

	// Listens for sound mode changes while the game is in the foreground
	public static void Init() {
		if (mReceiver != null || SDLActivity.mSingleton == null)
			return;

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				CheckSound(SDLActivity.mSingleton);
			}
		};

		try {
			SDLActivity.mSingleton.registerReceiver(mReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
		} catch (Exception e) {
			IntLog.d("snd", "Ringer: register failed " + e);
			// Left null so a later Init tries again.
			mReceiver = null;
		}
	}

	public static void Deinit() {
		if (mReceiver == null)
			return;

		try {
			SDLActivity.mSingleton.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		mReceiver = null;
	}

	// Called when the game window gains or loses focus, and on each sound mode change
	public static void CheckSound(SDLActivity activity) {
		// Skips while SDLMain.mainInit is false, so the engine is not called before then; the next
		// focus change checks again.
		if (activity == null || activity.audio == null || !SDLMain.mainInit)
			return;

		// Example: vibrate or silent gives 1. Starting from mMuted 0, that calls
		// mcSetMutedState(1); a second check in the same mode calls nothing.
		int muted = activity.audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 0 : 1;
		IntLog.d("snd", "Ringer: mode " + activity.audio.getRingerMode() + " muted " + muted);

		if (muted != mMuted) {
			mMuted = muted;
			SDLMain.mcSetMutedState(muted);
		}
	}
}
