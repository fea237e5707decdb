/*
 * Starts SDLActivity through GameLauncher and checks the splash, the order of engine calls at
 * start, and the pause, resume and focus events. Each test clears EngineLog at a known point
 * before reading it. indexOf finds the first line with a given prefix so the order of calls can be
 * compared. nativeQuit after every test ends the engine that test started.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 the start and J2 pause, resume and focus, as Android drives SDLActivity. */
@RunWith(RobolectricTestRunner.class)
public class SDLActivityStartTest {

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	@Test
	public void startShowsSplashThenSurfaceAndStartsEngineWithLatestSave() throws Exception {
		EngineLog.clear();
		Context app = RuntimeEnvironment.getApplication();
		// An older save file is written beforehand, yet the engine must be told
		// lastSave(save1.bin), after registerDesc and before nativeInit.
		try (FileOutputStream out = app.openFileOutput("save_prev.bin", 0)) {
			out.write(new byte[] {1, 2, 3});
		}

		ActivityController<SDLActivity> game = GameLauncher.create();
		assertNotNull("the video splash shows the logo", game.get().findViewById(R.id.videoLogo));

		GameLauncher.startGame(game, true);
		assertTrue(GameLauncher.inNativeInit());
		assertTrue(SDLActivity.mSurface != null && SDLActivity.mSurface.getParent() != null);

		List<String> engine = EngineLog.lines();
		int desc = indexOf(engine, "registerDesc(byte[");
		int save = indexOf(engine, "lastSave(save1.bin)");
		int init = indexOf(engine, "nativeInit()");
		assertTrue(engine.toString(), desc >= 0 && save > desc && init > save);
		assertTrue(engine.toString(), indexOf(engine, "mcSetFlags(") >= 0);
	}

	@Test
	public void splashTappedBeforeItsTimeoutEndsOnlyOnce() {
		ActivityController<SDLActivity> game = GameLauncher.create();
		// The tap before startGame ends the splash. The timers run afterwards must not end it
		// again, so no mcSetFlags(789 call appears.
		game.get().findViewById(R.id.SurfaceView).performClick();
		GameLauncher.startGame(game, false);
		EngineLog.clear();
		GameLauncher.endSplashTimers(); // the 5 s timeout comes after the tap
		assertTrue(EngineLog.calls("mcSetFlags(789").isEmpty());
	}

	@Test
	public void pauseResumeAndFocusReachEngineAndStoredPushIsDelivered() {
		ActivityController<SDLActivity> game = GameLauncher.startGame(GameLauncher.create(), true);
		EngineLog.clear();

		game.pause();
		assertTrue(EngineLog.lines().containsAll(List.of("mcScreenEvent(0)", "mcPauseEvent(1)")));

		// A push stored while paused is delivered on resume, and its PUSH_aid is then gone,
		// reading as the default -1.
		SDLMain.SetSetting_Int("PUSH_aid", "", 7);
		SDLMain.SetSetting_Int("PUSH_atype", "", 2);
		SDLMain.SetSetting_String("PUSH_afb", "", "fb1");
		SDLMain.SetSetting_String("PUSH_cid", "", "c9");
		EngineLog.clear();
		game.resume();
		assertTrue(EngineLog.lines().toString(), EngineLog.lines().contains("mcPushGot(7, 2, fb1, c9)"));
		assertEquals(-1, SDLMain.GetSetting_Int("PUSH_aid", "", -1));

		EngineLog.clear();
		// Losing focus pauses the engine; regaining it sends the screen event before unpausing.
		SDLActivity.mSurface.onWindowFocusChanged(false);
		SDLActivity.mSurface.onWindowFocusChanged(true);
		assertEquals(List.of("mcPauseEvent(1)", "mcScreenEvent(1)", "mcPauseEvent(0)"), EngineLog.lines().subList(0, 3));
	}

	private static int indexOf(List<String> lines, String prefix) {
		// Returns -1 when no line starts with the prefix, which makes the ordering checks fail.
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).startsWith(prefix)) return i;
		return -1;
	}
}
