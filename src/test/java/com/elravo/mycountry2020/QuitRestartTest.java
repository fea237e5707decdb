/*
 * Checks the two ways the game ends without reaching the process exit. A quit replays onDestroy's
 * steps by hand, and a save restart sets isSaveRestart before quitting the engine. In both, the
 * game thread running SDLMain.run is joined for up to 5 s. The tests then check the engine log,
 * the finishing activity and the scheduled alarm, which alarms reads from the application's alarm
 * service.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * J5: quitting and restarting end the process (onDestroy: System.exit(0); RestartGame: System.exit(2)), so the
 * tests run what comes before the exit: onDestroy's steps in its order, and the engine loop's end in SDLMain.run,
 * which sets the restart alarm that RestartGame also sets (same alarm, same restartIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class QuitRestartTest {

	@Test
	public void quitEndsTheEngineLoopJoinsTheGameThreadAndReleasesWhatTheGameHolds() throws Exception {
		SDLActivity game = GameLauncher.startGame(GameLauncher.create(), true).get();
		Thread gameThread = game.mSDLThread;
		EngineLog.clear();

		// onDestroy, up to super.onDestroy() and System.exit(0)
		ServerValidator.Save();
		ServerValidator.StopValidator();
		ReferralHelper.OnDestroy(game);
		game.funHelper.OnDestroy();
		game.mFB.OnDestroy();
		SDLMain.mcPauseEvent(0);
		SDLMain.mcSetFlags(948, 1);
		SDLActivity.nativeQuit();
		SDLMain.VideoEnded();
		gameThread.join(5000);

		assertFalse("the game thread ends once the engine quits", gameThread.isAlive());
		assertEquals(List.of("mcPauseEvent(0)", "mcSetFlags(948, 1)", "nativeQuit()"), EngineLog.lines().subList(0, 3));
		assertFalse(SDLMain.mainInit);
		assertTrue("SDLMain.run finishes the activity", game.isFinishing());
		assertNull("no restart on a plain quit", alarms().getNextScheduledAlarm());

		((PurchaseDatabase) ReflectionHelpers.getField(game, "mPurchaseDatabase")).close();
		SDLActivity.mNewBilling.Unbind();
		game.mItemObserver.running = false;
		Object billing = ReflectionHelpers.getField(SDLActivity.mNewBilling, "mConnection");
		assertTrue("billing's service is unbound", shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(billing));
	}

	@Test
	public void saveRestartSetsTheRestartAlarmWhenTheEngineLoopEnds() throws Exception {
		SDLActivity game = GameLauncher.startGame(GameLauncher.create(), true).get();
		Thread gameThread = game.mSDLThread;

		// getSave: the fetched save is stored, the engine is told to leave its loop, and a restart is asked
		SDLMain.isSaveRestart = true;
		SDLActivity.nativeQuit();
		gameThread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm must be RTC with a trigger no earlier than a second before now, and it must be
		// the same restartIntent object RestartGame uses; isSaveRestart is cleared once handled.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() - 1000);
		assertTrue(alarm.operation == game.restartIntent);
		assertTrue(shadowOf(game.restartIntent).isActivity());
		assertEquals(SDLActivity.class.getName(), shadowOf(game.restartIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(SDLMain.isSaveRestart);
		assertTrue(game.isFinishing());
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}
}
