/*
 * Drives the engine's rewarded video, video unit, support and ringer entry points through SDLMain
 * on a running game activity, then checks which activities were started and what the engine call
 * log holds. Each test launches a fresh game and clears the log, so start-up calls never show up
 * in its checks. Afterwards the static test fields of the requester and video classes are reset.
 * Most calls post their work to the main looper, so idle() runs before each check.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.videoad.VideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J41: rewarded videos, video ad units, the support desk and the phone's sound mode, as the engine uses them. */
@RunWith(RobolectricTestRunner.class)
public class AdsVideoSupportTest {
	private SDLActivity game;

	@Before
	public void startGame() {
		Ringer.Deinit(); // the last test's activity still holds the receiver
		game = GameLauncher.startGame(GameLauncher.create(), true).get();
		EngineLog.clear();
	}

	@After
	public void stopGame() {
		// These statics outlive the test; a video or fill left set would make the next test's
		// first request succeed.
		RewardedVideoRequester.testVideo = null;
		VideoAd.testFill = false;
		SDLActivity.nativeQuit();
	}

	@Test
	public void videoWatchedToTheEndAwardsTheEarnedCoins() {
		// No video was requested yet, so availability is 0; the first play call only requests one,
		// which becomes available once the looper runs.
		assertEquals(0, SDLMain.jni_FyberVideoAvailable());
		Intent video = new Intent("fyber.video");
		RewardedVideoRequester.testVideo = video;
		SDLMain.jni_FyberVideoPlay();
		idle();
		assertEquals(1, SDLMain.jni_FyberVideoAvailable());

		// With a video available, the second play call marks playing at once and starts that
		// video's own intent for a result.
		SDLMain.jni_FyberVideoPlay();
		assertEquals(1, SDLMain.jni_FyberVideoPlaying());
		idle();
		ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
		// Identity, not equality: the activity started must be the exact intent the requester
		// handed back.
		assertTrue(shown.intent == video);

		// The coins are set before the result arrives, so the award is 50; a finished status
		// clears playing, awards once, and another video is ready straight away.
		VirtualCurrencyRequester.testDeltaOfCoins = 50;
		shadowOf(game).receiveResult(video, Activity.RESULT_OK, new Intent().putExtra(RewardedVideoActivity.ENGAGEMENT_STATUS, RewardedVideoActivity.REQUEST_STATUS_PARAMETER_FINISHED_VALUE));
		assertEquals(0, SDLMain.jni_FyberVideoPlaying());
		assertEquals("[mcFyberVideoAward(50)]", EngineLog.lines().toString());
		assertEquals("the next video is ready", 1, SDLMain.jni_FyberVideoAvailable());
	}

	@Test
	public void videoClosedEarlyAwardsNothing() {
		RewardedVideoRequester.testVideo = new Intent("fyber.video");
		SDLMain.jni_FyberVideoPlay();
		idle();
		SDLMain.jni_FyberVideoPlay();
		idle();
		shadowOf(game).getNextStartedActivityForResult();
		VirtualCurrencyRequester.testDeltaOfCoins = 50;
		// Any status other than the finished value still clears playing, but no award is logged
		// even though coins are on offer.
		shadowOf(game).receiveResult(RewardedVideoRequester.testVideo, Activity.RESULT_OK, new Intent().putExtra(RewardedVideoActivity.ENGAGEMENT_STATUS, "CLOSE_ABORTED"));
		assertEquals(0, SDLMain.jni_FyberVideoPlaying());
		assertEquals("[]", EngineLog.lines().toString());
	}

	@Test
	public void videoUnitIsToldWhenLoadedAndTakesClicksWhereThePlaceIs() {
		SDLMain.jni_VideoLoad("city_tv", "", 90, 160);
		idle();
		assertEquals("no ad: the engine is told nothing", "[]", EngineLog.lines().toString());

		VideoAd.testFill = true;
		SDLMain.jni_VideoLoad("city_tv", "", 90, 160);
		idle();
		// The load call's 90 and 160 come back to the engine as 160, 90, after the unit name.
		assertEquals("[mcVideoLoad(city_tv, 160, 90)]", EngineLog.lines().toString());

		SDLMain.jni_VideoRegisterClick("city_tv", 10, 20, 160, 90);
		// The click area follows the latest update, so it sits at 30,40 and not at the registered
		// 10,20.
		SDLMain.jni_VideoUpdateClick("city_tv", 30, 40, 160, 90);
		idle();
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) VideoAds.mClickArea.getLayoutParams();
		assertEquals("30,40 160x90", place.leftMargin + "," + place.topMargin + " " + place.width + "x" + place.height);
		VideoAds.mClickArea.performClick();
		assertEquals("com.videoad.CLICK", shadowOf(game).getNextStartedActivity().getAction());

		SDLMain.jni_VideoShow("city_tv", "", 90);
		idle();
		assertEquals("com.videoad.SHOW", shadowOf(game).getNextStartedActivity().getAction());

		// The area is kept first because unregistering detaches it; a different unit name leaves
		// it attached.
		android.view.View area = VideoAds.mClickArea;
		SDLMain.jni_VideoUnregisterClick("other");
		idle();
		assertTrue(area.getParent() != null);
		SDLMain.jni_VideoUnregisterClick("city_tv");
		idle();
		assertNull(area.getParent());
	}

	@Test
	public void newSupportOpensOnlyWhenTheServerTurnsItOn() {
		// Clearing mInited makes the init check run again; without the server setting, support is
		// unsupported and opening it starts no activity.
		HelpShift.mInited = false;
		SDLMain.jni_CheckSupportInit();
		idle();
		assertEquals(0, SDLMain.jni_NewSupportSupported());
		SDLMain.jni_OpenSupport();
		idle();
		assertNull("the overlay's support page is used instead", shadowOf(game).getNextStartedActivity());

		// With sas_new_support at 1, the next check turns the new support on, and open and FAQ
		// each start their own action.
		SDLMain.SetSetting_Int("sas_new_support", "", 1);
		SDLMain.jni_CheckSupportInit();
		idle();
		assertEquals(1, SDLMain.jni_NewSupportSupported());
		SDLMain.jni_OpenSupport();
		idle();
		assertEquals("com.helpshift.CONVERSATION", shadowOf(game).getNextStartedActivity().getAction());
		SDLMain.jni_ShowFaq();
		idle();
		assertEquals("com.helpshift.FAQS", shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void silentPhoneMutesTheGameUntilItRingsAgain() {
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate counts as silent: on focus the engine gets the screen and pause events, then
		// mute.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		SDLActivity.mSurface.onWindowFocusChanged(true);
		assertEquals("[mcScreenEvent(1), mcPauseEvent(0), mcSetMutedState(1)]", EngineLog.lines().toString());

		EngineLog.clear();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// The ringer change reaches the game only as a broadcast; once handled, unmute comes
		// before the focus events.
		game.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		idle();
		SDLActivity.mSurface.onWindowFocusChanged(true);
		assertEquals("[mcSetMutedState(0), mcScreenEvent(1), mcPauseEvent(0)]", EngineLog.lines().toString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
