/*
 * Drives SDLActivity through rotation, incoming intents and the level test, reading results from
 * the engine log. Rotation changes the qualifiers and passes the new configuration to
 * onConfigurationChanged; the cover view then waits for a frame drawn in the new shape, or for its
 * timeout. Intents arrive through newIntent and reach the engine only once the game is up; a push
 * received earlier is stored in PUSH_ settings. nativeQuit after every test ends the engine that
 * test started.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J3 the rotation cover, J4 links and push opens (onNewIntent), J6 the automated level test. */
@RunWith(RobolectricTestRunner.class)
public class RotationLinksLevelTest {

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	@Test
	public void rotationCoverStaysOverOldFrameAndHidesOnFrameOfNewOrientation() {
		SDLActivity game = GameLauncher.startGame(GameLauncher.create(), true).get();
		// A news window is opened first so the rotation can be seen closing it and telling the
		// engine mcNativeCloseWindow.
		SDLMain.blogRequest(0, 0, 400, 300, 1);
		shadowOf(Looper.getMainLooper()).idle();
		EngineLog.clear();
		rotate(game, "+land");
		View cover = game.findViewById(R.id.rotateSplash);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertEquals("the news window closes on rotation", null, BlogDialog.mInstance);
		assertFalse(EngineLog.calls("mcNativeCloseWindow").isEmpty());

		// A 480 by 800 frame still has the portrait shape, so the cover stays up. An 800 by 480
		// frame matches landscape and hides it within 600 ms.
		SDLMain.jni_DrawnAfterRotation(480, 800);
		assertFalse(waitHidden(cover, 600));
		SDLMain.jni_DrawnAfterRotation(800, 480);
		assertTrue(waitHidden(cover, 600));

		// With no frame after turning back, the cover stays for at least 1.2 s and is hidden by
		// its 2 s timeout during the next 3 s wait.
		rotate(game, "+port");
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertFalse(waitHidden(cover, 1200));
		assertTrue("hidden after 2 s without a frame", waitHidden(cover, 3000));
	}

	@Test
	public void linksAndPushOpensReachEngineOnceGameIsUp() {
		ActivityController<SDLActivity> game = GameLauncher.startGame(GameLauncher.create(), true);
		EngineLog.clear();
		// Of six intents, four calls reach the engine. The https link passes nothing on, and the
		// custom-scheme URLs go to mcFBGotURL, the push URL also being parsed into mcPushGot.
		// Extras with only three fields, or with a non-numeric first field, reach nothing.
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.example/app?request_ids=11,12")));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mycountry://open?city=5")));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mycountry://push?mc_type=1&mc_extra=5%7C2%7Cfb9%7C0")));
		game.newIntent(new Intent().putExtra("mc_type", "1").putExtra("mc_extra", "7|3|x|c1"));
		game.newIntent(new Intent().putExtra("mc_type", "1").putExtra("mc_extra", "7|3|x"));
		game.newIntent(new Intent().putExtra("mc_type", "1").putExtra("mc_extra", "a|3|x|c1"));
		assertEquals(List.of("mcFBGotURL(mycountry://open?city=5)", "mcFBGotURL(mycountry://push?mc_type=1&mc_extra=5%7C2%7Cfb9%7C0)",
				"mcPushGot(5, 2, fb9, )", "mcPushGot(7, 3, x, c1)"), EngineLog.calls("mcFBGotURL", "mcPushGot"));
	}

	@Test
	public void pushOpenBeforeGameIsUpIsStoredAndDeliveredAtStart() {
		ActivityController<SDLActivity> game = GameLauncher.create();
		// With mainInit false the game counts as not up. The push is stored field by field and
		// neither intent reaches the engine; startGame then delivers the stored push once.
		SDLMain.mainInit = false;
		EngineLog.clear();
		game.newIntent(new Intent().putExtra("mc_type", "1").putExtra("mc_extra", "9|4|afb|c2"));
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mycountry://open?city=5")));
		assertTrue(EngineLog.calls("mcPushGot", "mcFBGotURL").isEmpty());
		assertEquals(9, SDLMain.GetSetting_Int("PUSH_aid", "", -1));
		assertEquals(4, SDLMain.GetSetting_Int("PUSH_atype", "", -1));
		assertEquals("afb", SDLMain.GetSetting_String("PUSH_afb", "", null));
		assertEquals("c2", SDLMain.GetSetting_String("PUSH_cid", "", null));

		GameLauncher.startGame(game, true);
		assertEquals(List.of("mcPushGot(9, 4, afb, c2)"), EngineLog.calls("mcPushGot"));
	}

	@Test
	public void pushThatOpenedTheGameReachesEngineOnceOverResumes() {
		ActivityController<SDLActivity> game = GameLauncher.startGame(GameLauncher.create(), true);
		// The launching push is delivered on the first resume only, and the second pause and
		// resume must not repeat it.
		game.get().setIntent(new Intent().putExtra("mc_type", "1").putExtra("mc_extra", "8|2|fb3|c4")); // as if launched by the push
		EngineLog.clear();
		game.pause().resume();
		game.pause().resume();
		assertEquals(List.of("mcPushGot(8, 2, fb3, c4)"), EngineLog.calls("mcPushGot"));
	}

	@Test
	public void levelTestStartsInEngineAndItsEndReachesListener() {
		SDLActivity game = GameLauncher.startGame(GameLauncher.create(), true).get();
		// MC_level 14 is read when the test ends and becomes TestFinished's first value, followed
		// by endTest's two values.
		game.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).edit().putInt("MC_level", 14).commit();
		final List<Integer> finished = new ArrayList<>();
		EngineLog.clear();
		game.startTest(new TestsListener() {
			@Override
			public void TestFinished(int testType, int functionNum, int testResult) {
				finished.addAll(List.of(testType, functionNum, testResult));
			}
		}, 6);
		assertEquals(List.of("startTest(6)"), EngineLog.calls("startTest"));
		SDLMain.endTest(3, 1);
		assertEquals(List.of(14, 3, 1), finished);
	}

	private static void rotate(SDLActivity game, String qualifiers) {
		// The new qualifiers change the resources' configuration, which is handed to
		// onConfigurationChanged as on a rotation. The looper then runs what that posted.
		RuntimeEnvironment.setQualifiers(qualifiers);
		game.onConfigurationChanged(game.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for up to ms; true once the cover is hidden. */
	private static boolean waitHidden(View cover, long ms) {
		// Checks at least once even for a short wait, idling the looper every 20 ms so posted hide
		// timers can fire.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (cover.getVisibility() != View.VISIBLE) return true;
			GameLauncher.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

}
