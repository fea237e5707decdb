/*
 * Exercises friends' cities against the test server. In the first test, endSave uploads the online
 * save; then, acting under another GUID, the test sets a blessing and a like and loads the first
 * city. The second test covers a city that does not exist, a missing save, a refused upload, and
 * blessings sent in batches. setUp builds a bare activity, starts the server, sets mainInit and
 * this player's GUID; kept waits until the server holds at least n requests of one kind and
 * returns all of them. Results reach the test through EngineLog calls and the server's records.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameRoutes;
import standin.StandInServer;

/** J22 friends' cities and blessings: the online save stored, a friend's city loaded with its blessings and likes. */
@RunWith(RobolectricTestRunner.class)
public class NeighboursTest {
	private SDLActivity game;
	private StandInServer server;

	@Before
	public void setUp() {
		game = GameLauncher.buildBare();
		server = StandInServer.start();
		SDLMain.mainInit = true;
		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "5151");
	}

	@After
	public void tearDown() {
		// mainInit is static, so it is reset after each test.
		SDLMain.mainInit = false;
	}

	@Test
	public void storedCityIsLoadedByFriendWithItsBlessingAndLike() throws Exception {
		byte[] city = new byte[100];
		Arrays.fill(city, (byte) 7);
		SDLMain.endSave(city, city.length, 999);
		Map<String, String> store = kept("online_friends", 1).get(0);
		assertEquals("store", store.get("action"));
		assertEquals("1", store.get("zip"));
		// The online save file is deleted once its upload succeeds, so the file being gone marks
		// the upload as done.
		waitUntil(() -> !game.getFileStreamPath("save_online.bin").exists());

		SDLMain.SetSettingC_String("MC_GAME_GUID", "", "6161"); // a friend visits the city
		SDLMain.setBlessing(3, 4, 5151, 0);
		SDLMain.updateFriendStatus(0, 5151, 0);
		kept("setbless", 1);
		kept("friends_like", 1);
		SDLMain.getFriendMap(0, 5151);
		assertTrue(EngineLog.waitFor("mcMapLoaded(", 5000));
		// Only calls that start with mcBless or mcMap are taken, in the order the engine received
		// them.
		assertEquals(List.of("mcBlessesSetCount(1)", "mcBlessesSetBless(3, 4, 17, 0)", "mcMapLoaded(byte[100], City 5151, 1, 0, 1, 1)"), EngineLog.calls("mcBless", "mcMap"));
	}

	@Test
	public void missingCityMissingSaveRefusedStoreHolidayAndKnownBlessings() throws Exception {
		SDLMain.getFriendMap(0, 9999);
		// For an unknown city the engine is told mcMapLoaded with a length of -1 and empty fields.
		assertTrue(EngineLog.waitFor("mcMapLoaded(byte[-1], , 0, 0, 0, 0)", 5000));
		Neighbours.SaveMapToServer();
		// With no online save stored, SaveMapToServer asks the engine to save online first.
		assertTrue(EngineLog.waitFor("mcAskToSaveOnline()", 5000));

		// The server answers 200 but with a FAIL body, which counts as a refusal.
		GameRoutes.breakPath(server, "/online_friends.php", 200, "FAIL");
		SDLMain.endSave(new byte[] {1, 2, 3}, 3, 999);
		waitUntil(() -> server.received("/online_friends.php").size() == 2);
		// Waits for the second upload, then 300 ms more, so the client has handled the reply
		// before the file is checked.
		Thread.sleep(300);
		assertTrue("a refused upload keeps the online save", game.getFileStreamPath("save_online.bin").length() > 0);

		SDLMain.setBlessing(1, 2, 600, 0);
		// A blessing with id 600 goes out as dracula_bless, with the id in holliday_id.
		assertEquals("600", kept("dracula_bless", 1).get(0).get("holliday_id"));
		SDLMain.sendBlessing(5, 6, 0, 77);
		SDLMain.sendBlessing(8, 9, 0, 78);
		SDLMain.flushBlessing();
		Map<String, String> left = kept("setblessleft", 1).get(0);
		// The two queued blessings are flushed as one setblessleft: cnt 2, x1 from the first
		// blessing (5), y2 and g2 from the second (9 and 78), plus this player's guid, 5151.
		assertEquals(List.of("2", "5", "9", "78", "5151"), List.of(left.get("cnt"), left.get("x1"), left.get("y2"), left.get("g2"), left.get("guid")));
	}

	private List<Map<String, String>> kept(String name, int n) throws Exception {
		waitUntil(() -> GameRoutes.kept(server, name).size() >= n);
		// The server's list is read again after the wait, so it holds every request recorded by
		// then.
		return GameRoutes.kept(server, name);
	}

	private static void waitUntil(java.util.function.BooleanSupplier done) {
		// Fails the test if done is still false after 10 s.
		assertTrue("timed out", GameLauncher.waitUntil(done, 10000));
	}
}
