/*
 * Tests the validation queue against StandInServer: the engine's request is kept in the
 * MCValidator preferences and sent to validate.php with the game GUID and attempt count. Its
 * result then goes back to the engine. setUp builds a bare activity, starts the server, sets the
 * GUID and reloads the queue; tearDown clears mainInit again.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameRoutes;
import standin.StandInServer;

/** J18 server validation: the engine's request is queued, checked with validate.php, and its result reported. */
@RunWith(RobolectricTestRunner.class)
public class ServerValidatorTest {
	private SDLActivity game;
	private StandInServer server;

	@Before
	public void setUp() {
		game = GameLauncher.buildBare();
		server = StandInServer.start();
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
		ServerValidator.Load();
	}

	@After
	public void tearDown() {
		SDLMain.mainInit = false;
	}

	@Test
	public void queuedValidationIsCheckedOnlineAndItsResultReachesEngine() throws Exception {
		SDLMain.mainInit = true;
		SDLSurface.mHasFocusNow = true;
		ServerValidator.StartValidator(); // as onCreate does
		SDLMain.SetServerTS(1700000000); // the settings update tells that the server is reached
		SDLMain.servervalidate(1, 22, 33, 4);
		// 45 s leaves room for one 30 s sleep of the validator thread before it sends.
		assertTrue(EngineLog.waitFor("mcServerValidateRes(1, 1, 22, 33, 4)", 45000));
		Map<String, String> asked = GameRoutes.kept(server, "validate").get(0);
		assertEquals("5151", asked.get("guid"));
		assertEquals("1", asked.get("attempt"));
		// ReqCount may be written after the report is logged, so it is polled every 20 ms, up to
		// 100 times (2 s), until it reaches 0.
		for (int i = 0; i < 100 && game.getSharedPreferences("MCValidator", 0).getInt("ReqCount", -1) != 0; i++)
			Thread.sleep(20);
		assertEquals("reported, the request leaves the kept queue", 0, game.getSharedPreferences("MCValidator", 0).getInt("ReqCount", -1));
	}

	@Test
	public void queueOutlivesRestartAndFailedOrUnclearAnswersKeepRequestPending() {
		SDLMain.servervalidate(2, 5, 6, 7);
		ServerValidator.Load(); // the next start
		ServerValidateRequest req = ServerValidator.mRequests.get(0);
		assertEquals(6, req.mData2);

		GameRoutes.breakPath(server, "/validate.php", 500, "down");
		// A 500 answer makes ValidateRequest return false; a 200 answer of "later" returns true
		// but leaves mState at 0, so the request stays pending.
		assertFalse(ServerValidator.ValidateRequest(req));
		GameRoutes.breakPath(server, "/validate.php", 200, "later");
		assertTrue(ServerValidator.ValidateRequest(req));
		assertEquals(0, req.mState);
		server.forget();
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "");
		// Without a GUID the check still completes, with mState 2 and result 2; mCheckAttempt is 3
		// because each of the three calls above counted one attempt.
		assertTrue(ServerValidator.ValidateRequest(req));
		assertEquals(2, req.mState);
		assertEquals("refused without a GUID", 2, req.mRequestResult);
		assertEquals(3, req.mCheckAttempt);
		ServerValidator.mRequests.clear();
	}

	@Test
	public void startedAgainAfterAStopWhileSleepingTheValidatorRuns() throws Exception {
		ServerValidator.StartValidator();
		Thread validator = ServerValidator.mValidator;
		ServerValidator.StopValidator();
		ServerValidator.StartValidator();
		// The stopped thread wakes while a new one has been started; the check is that mValidator
		// still holds a live thread afterwards.
		validator.interrupt(); // its 30 s sleep ends now
		validator.join(2000);
		assertTrue(ServerValidator.mValidator != null && ServerValidator.mValidator.isAlive());
	}
}
