/*
 * Checks the game's exchanges with StandInServer: saves sent and fetched, the settings update,
 * bonus and present polling, the daily bonus, the load-step report and the coupon share. Each test
 * starts from buildBare, so SDLMain runs without the activity lifecycle; the first test is the
 * exception and starts the full game. Results are read from what the server kept and from
 * EngineLog's record of engine calls. Both are waited on by polling, because the game talks to the
 * server from its own threads.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.GameRoutes;
import standin.StandInServer;

/** J15 online saves, J16 server settings, J17 bonus polling, J19 daily check, J20 load-step report, J9 coupon share. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
	private SDLActivity game;
	private StandInServer server;

	@Before
	public void setUp() {
		// server is the instance that the tests read received requests and stored data from.
		game = GameLauncher.buildBare();
		server = StandInServer.start();
		// mainInit is static, so it is set for each test and cleared after it, keeping it from
		// leaking into the next test.
		SDLMain.mainInit = true;
	}

	@After
	public void tearDown() {
		SDLMain.mainInit = false;
	}

	@Test
	public void saveSentOnLevelUpIsTheSaveFetchedWhichEndsInRestart() throws Exception {
		// Replaces the bare activity with a fully started game, whose settings update gives the
		// player a GUID.
		game = GameLauncher.startGame(GameLauncher.create(), true).get();
		waitUntil(() -> !SDLMain.mUpdating); // the start's settings update gave the new player a GUID
		String guid = game.getGUID();
		write("save1.bin", new byte[] {1, 2, 3, 4, 5});
		// The asserts below show what this call does: it sends save1.bin with level 12, and the
		// server stores the bytes under "save:" plus the GUID.
		SDLMain.mcSetFlag(10, 12);
		assertEquals("12", kept("save", 1).get(0).get("level"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) server.store.get("save:" + guid));

		// The local save now differs from the server's copy. Fetching therefore replaces the local
		// file and asks the engine to exit.
		write("save1.bin", new byte[] {9, 9});
		SDLMain.getSave(0);
		assertTrue(EngineLog.waitFor("mcSaveReplacedExit()", 5000));
		SDLActivity.nativeQuit(); // the engine leaves its loop, as it does after mcSaveReplacedExit
		waitUntil(() -> game.isFinishing() && game.mSDLThread == null);
		// The fetched bytes replace save1.bin, and the replaced local bytes are kept as
		// save_prev.bin.
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, read("save1.bin"));
		assertArrayEquals(new byte[] {9, 9}, read("save_prev.bin"));
		// The restart is scheduled through AlarmManager with the activity's restartIntent.
		ScheduledAlarm restart = shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals("the game is started again by an alarm", game.restartIntent, restart.operation);
	}

	@Test
	public void failedSendAndFetchAreTriedFourTimesAndLeaveTheSave() throws Exception {
		// Gives the player a GUID, so that sends and fetches carry one.
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "6262");
		write("save1.bin", new byte[] {7});
		// The save route answers 200 with FAIL, and the game counts that as a failed send.
		GameRoutes.breakPath(server, "/save.php", 200, "FAIL");
		SDLMain.sendSave(true, 0);
		SDLMain.getSave(0); // the server holds no save for this player
		waitUntil(() -> server.received("/save.php").size() >= 4 && server.received("/get_save.php").size() >= 4);
		// Four of each have already arrived. The extra 2.5 s gives a fifth try time to show up, so
		// the exact counts of four prove the retry limit.
		Thread.sleep(2500);
		assertEquals(4, server.received("/save.php").size());
		assertEquals(4, server.received("/get_save.php").size());
		// Neither the failed send nor the empty fetch touches the local save or asks the engine to
		// exit.
		assertArrayEquals(new byte[] {7}, read("save1.bin"));
		assertFalse(EngineLog.lines().contains("mcSaveReplacedExit()"));
	}

	@Test
	public void settingsUpdateGivesNewPlayerGuidAndFlagsToEngine() throws Exception {
		// Settings come back as |-separated key=value pairs. Per the asserts, flag4=3 becomes
		// mcSetFlags(4, 3), max_level=60 becomes mcSetFlags(157, 60), and offerwall_enable=0
		// clears enableOfferwallMoney.
		server.store.put("settings", "flag4=3|offerwall_enable=0|debug_params=1|max_level=60");
		SDLMain.enableOfferwallMoney = true;
		SDLMain.SetLastSettingsUpdate(System.currentTimeMillis()); // updated earlier today: no wait for the settings
		SDLMain.runUpdateThread();
		// mcSetFlags(947, 1) is awaited as the sign that the answer has reached the engine.
		assertTrue(EngineLog.waitFor("mcSetFlags(947, 1)", 10000));

		String guid = game.getGUID();
		assertNotNull(guid);
		// have_guid=0 shows the request came from a player with no GUID yet.
		assertEquals("0", kept("settings_update", 1).get(0).get("have_guid"));
		assertEquals(guid, game.getSharedPreferences("MyCountry_guid", 0).getString("MC_guid", null));
		// The GUID and the secret the server generated are both kept in the MyCountry_guid
		// preferences.
		assertEquals(server.store.get("secret:" + guid), game.getSharedPreferences("MyCountry_guid", 0).getString("MC_secret", null));
		List<String> engine = EngineLog.lines();
		assertTrue(engine.toString(), engine.containsAll(List.of("SetSettingCacheString(MC_GAME_GUID, " + guid + ")", "mcSetFlags(4, 3)", "mcSetFlags(157, 60)")));
		assertFalse(SDLMain.enableOfferwallMoney);
		waitUntil(() -> !SDLMain.mUpdating);
		// With debug_params=1, the client settings are sent once the update ends, and they carry
		// the new GUID.
		assertEquals(guid, kept("debug_client_settings", 1).get(0).get("guid"));
	}

	@Test
	public void tutorialStepBeforeTheGuidIsSentOnceUpdateGivesIt() throws Exception {
		SDLMain.guidHas = false;
		SDLMain.tutorialStep(3); // a new player: no GUID yet
		Thread.sleep(300);
		// Nothing is sent while guidHas is false; the 300 ms pause gives any wrong send time to
		// arrive.
		assertEquals(0, server.received("/tutorial.php").size());
		SDLMain.SetLastSettingsUpdate(System.currentTimeMillis()); // updated earlier today: no wait for the settings
		SDLMain.runUpdateThread();
		Map<String, String> step = kept("tutorial", 1).get(0);
		assertEquals("3", step.get("step"));
		assertEquals(game.getGUID(), step.get("guid"));

		SDLMain.tutorialStep(2); // not above the step sent
		Thread.sleep(300);
		// There is still only one request, because a step is sent only when it is above the
		// highest step already sent.
		assertEquals(1, server.received("/tutorial.php").size());
	}

	@Test
	public void garbageOrUndecodableSettingsAnswerStillEndsTheUpdate() throws Exception {
		GameRoutes.breakPath(server, "/update.php", 200, "AAAA"); // decodes to nothing the game knows; no GUID is given
		SDLMain.SetLastSettingsUpdate(System.currentTimeMillis()); // updated earlier today: no wait for the settings
		SDLMain.runUpdateThread();
		// Even with nothing usable in the answer, the engine is still told that the update is
		// over.
		assertTrue(EngineLog.waitFor("mcSetFlags(947, 1)", 10000));
		waitUntil(() -> !SDLMain.mUpdating);

		// A single "A" is not valid Base64, so this answer fails to decode. The update still ends,
		// but the engine gets no mcSetFlags(947, 1).
		GameRoutes.breakPath(server, "/update.php", 200, "A");
		EngineLog.clear();
		SDLMain.runUpdateThread();
		waitUntil(() -> !SDLMain.mUpdating);
		assertEquals(2, server.received("/update.php").size());
		assertFalse(EngineLog.lines().contains("mcSetFlags(947, 1)"));
	}

	@Test
	public void pendingBonusAndPresentReachEngineOnce() throws Exception {
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		GameRoutes.addBonus(server, "5151", "cb_add=5");
		GameRoutes.addBonus(server, "5151", "gd_add=2");
		GameRoutes.addBonus(server, "5151", "present=3_3600");
		// One poll without waiting fetches all three pending items in one answer.
		SDLMain.updateFromServer(false, 0);
		assertTrue(EngineLog.waitFor("mcSetBonus(", 5000));
		// The present reaches the engine before the bonus, and cb_add and gd_add arrive together
		// as one mcSetBonus(5, 2).
		assertEquals(List.of("mcAddPresent(3, 3600)", "mcSetBonus(5, 2)"), EngineLog.calls("mcAddPresent", "mcSetBonus"));

		EngineLog.clear();
		SDLMain.updateFromServer(false, 0);
		// Each bonus is handed out once, so the second poll reports zero of both.
		assertTrue(EngineLog.waitFor("mcSetBonus(0, 0)", 5000));

		GameRoutes.addBonus(server, "5151", "cb_add=7");
		SDLMain.updateFromServer(true, 15); // the payment window waits for the bonus
		SDLMain.updateFromServer(true, 15); // asked again meanwhile: the waiting poll goes at once
		assertTrue(EngineLog.waitFor("mcSetBonus(7, 0)", 5000));
	}

	@Test
	public void failedWaitingPollLetsTheNextOneRun() throws Exception {
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		GameRoutes.breakPath(server, "/update.php", 200, "A"); // no Base64 answer
		SDLMain.updateFromServer(true, 0);
		// The test waits for the failed poll to clear isGlobalUpdateInProgress, because the next
		// waiting poll must be able to run after a failure.
		waitUntil(() -> server.received("/update.php").size() == 1 && !SDLMain.isGlobalUpdateInProgress);
		// Clears the server's records before the next poll.
		server.forget();
		GameRoutes.addBonus(server, "5151", "cb_add=7");
		SDLMain.updateFromServer(true, 0);
		assertTrue(EngineLog.waitFor("mcSetBonus(7, 0)", 5000));
	}

	@Test
	public void dailyBonusIsGrantedOnceADayAndFailureIsReported() throws Exception {
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		SDLMain.validateDaily();
		// Per the asserts, the first check of the day sets flag 502 to 1, a repeat on the same day
		// sets it to 2, and a server error sets it to 0.
		assertTrue(EngineLog.waitFor("mcSetFlags(502, 1)", 5000));
		SDLMain.validateDaily();
		assertTrue(EngineLog.waitFor("mcSetFlags(502, 2)", 5000));
		GameRoutes.breakPath(server, "/dailybonus.php", 500, "down");
		SDLMain.validateDaily();
		assertTrue(EngineLog.waitFor("mcSetFlags(502, 0)", 5000));
	}

	@Test
	public void loadStepOfUnfinishedLoadIsReportedOnNextStart() throws Exception {
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		SDLMain.mcLoadStep(5);
		SDLMain.mcLoadStep(1024); // a finished load is not reported
		// The load finished, so this start finds no unfinished step to report.
		CrashStats.GameBeforeInit();
		SDLMain.mcLoadStep(3);
		SDLMain.mcLoadStep(7);
		CrashStats.os = null; // the game stopped here; the next start finds the file
		// This start finds step 7, the last one written. It reports that step with the GUID and
		// deletes the loadstep file.
		CrashStats.GameBeforeInit();

		List<Map<String, String>> reports = kept("loading_step", 0);
		// There is exactly one report, because the first GameBeforeInit sent none.
		assertEquals(1, reports.size());
		assertEquals("7", reports.get(0).get("step"));
		assertEquals("5151", reports.get(0).get("guid"));
		assertFalse(game.getFileStreamPath("loadstep").exists());
	}

	@Test
	public void sharedCouponEarnsCoinsOnceADay() throws Exception {
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		SDLActivity.getCouponCode(2);
		// The first share of coupon 2 on this day reaches the engine as mcShareCoupon(10, 2).
		assertTrue(EngineLog.waitFor("mcShareCoupon(10, 2)", 5000));
		SDLActivity.getCouponCode(3);
		// Waits for the server to receive the second share, then gives the engine time to get a
		// second call, which must not come on the same day.
		kept("get_coupon", 2);
		Thread.sleep(500);
		assertEquals(List.of("mcShareCoupon(10, 2)"), EngineLog.calls("mcShareCoupon"));
	}

	/** Waits until the server kept n requests under the name and gives their parameters. */
	private List<Map<String, String>> kept(String name, int n) throws Exception {
		// A timeout fails the test through waitUntil's assertion.
		waitUntil(() -> GameRoutes.kept(server, name).size() >= n);
		return GameRoutes.kept(server, name);
	}

	private static void waitUntil(java.util.function.BooleanSupplier done) {
		// The limit is 15 s, and a timeout fails with the message "timed out".
		assertTrue("timed out", GameLauncher.waitUntil(done, 15000));
	}

	private void write(String name, byte[] data) throws Exception {
		// Mode 0 is MODE_PRIVATE, which overwrites any existing file.
		try (FileOutputStream out = game.openFileOutput(name, 0)) {
			out.write(data);
		}
	}

	private byte[] read(String name) throws Exception {
		return Files.readAllBytes(game.getFileStreamPath(name).toPath());
	}
}
