/*
 * Runs the game against the stats worker of StandInServer and checks which metrics reach it, each
 * found by its code in the server's "stats" list through metric(). The tests cover the first-start
 * metrics and engine calls such as the tutorial step, a level flag and a purchase. They also cover
 * custom events, the session record sent at the next start, metrics kept while offline, an event
 * logged during a send, and a scheduler job that removes itself. freshStart resets the SDK and
 * clears the server's record; stopEngine quits the native side only when it started.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elravo.gistat2.MelneNorStat;
import com.elravo.gistat2.MelneNorStatScheduler;
import com.elravo.gistat2.MelneNorStatSchedulerJob;
import com.elravo.gistat2.MelneNorStatSchedulerRunnable;
import com.elravo.gistat2.StatsSdkAccess;
import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.helpers.IOHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** J24 the stats SDK: started by the game, fed by the engine's calls, sending to the stats host's worker. */
@RunWith(RobolectricTestRunner.class)
public class StatsSdkTest {
	private StandInServer server;

	@Before
	public void freshStart() throws Exception {
		StatsSdkAccess.reset();
		server = StandInServer.start();
		server.forget();
	}

	@After
	public void stopEngine() {
		if (GameLauncher.inNativeInit())
			SDLActivity.nativeQuit();
	}

	@Test
	public void gameReportsSessionTutorialLevelPaymentAndCustomEventToStatsHost() throws Exception {
		// the level stored before the start is handed over before init and carried by every metric
		RuntimeEnvironment.getApplication().getSharedPreferences("MyCountry_level", 0).edit().putInt("MC_level", 12).commit();
		ActivityController<SDLActivity> game = GameLauncher.startGame(GameLauncher.create(), true);
		// the session start, sent before the worker was known, is queued and resent
		assertEquals("12", metric("on").get("l"));
		assertNotNull(metric("uu"));
		assertTrue(metric("ud").get("body").contains("\"d2d_udid\""));

		SDLMain.jni_TutorialStep(1);
		// The test expects mcSetFlag(97, 13) to yield an lu metric carrying 13.
		SDLMain.mcSetFlag(97, 13);
		Map<String, String> extra = new HashMap<>();
		// The SKU holds a space, & and = so the payment metric must carry it unmangled; 499 cents
		// are expected as 4.99 in v1 with USD in v3.
		extra.put("sku", "gems 10&pack=1");
		extra.put("cents", "499");
		ReferralHelper.PurchaseSucceed(extra, "order-1");
		// The query part of the button name must be split off: item=5 becomes a parameter and
		// buy/gems stays the button.
		GlobalLog.Log("swrve,d2d", "Shop", "buy/gems?item=5", 1);
		StatsSdkAccess.sendCustomEvents();

		assertNotNull(metric("tu", "-1"));
		assertNotNull(metric("tu", "1"));
		assertEquals("13", metric("lu", "13").get("l"));
		Map<String, String> payment = metric("rp", "order-1");
		assertEquals(List.of("4.99", "gems 10&pack=1", "USD"), List.of(payment.get("v1"), payment.get("v2"), payment.get("v3")));
		JSONObject shop = new JSONObject(metric("ce", "\"Shop\"").get("body")).getJSONArray("Shop").getJSONObject(0).getJSONObject("p").getJSONObject("t1").getJSONObject("string");
		assertEquals(List.of("5", "buy/gems"), List.of(shop.getString("item"), shop.getString("button")));

		// the session ends when the game is no longer visible, and its record goes with the next start
		game.pause().stop();
		game.start().resume();
		Map<String, String> session = metric("gs");
		assertEquals(List.of(String.valueOf(MelneNorStat.GS_START_NEW), String.valueOf(MelneNorStat.GS_END_SUSPENDED)), List.of(session.get("v1"), session.get("v2")));
		// The worker address the SDK saved to its storage file must be the test server's.
		assertEquals("https://127.0.0.1:8090", IOHelper.loadObjectFromFile(RuntimeEnvironment.getApplication(), "D2DStatURLStorage202", String.class));
	}

	@Test
	public void metricRefusedWhileOfflineIsKeptAndResentAtNextSession() throws Exception {
		ActivityController<SDLActivity> game = GameLauncher.startGame(GameLauncher.create(), true);
		for (String code : new String[] {"on", "uu", "ud", "nu"})
			assertNotNull(code, metric(code));
		// With stats.offline set the worker refuses metrics; the loop waits up to 10 s until the
		// SDK counts at least one unsent request.
		server.store.put("stats.offline", true);
		SDLMain.mcSetFlag(97, 20);
		long end = System.currentTimeMillis() + 10000;
		while (MelneNorStat.getUnsendedRequestCount() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(MelneNorStat.getUnsendedRequestCount() > 0);

		server.store.remove("stats.offline");
		// Back online, the next session start resends the kept level metric along with the session
		// record.
		game.pause().stop();
		game.start().resume();
		assertNotNull(metric("lu", "20"));
		assertNotNull(metric("gs"));
	}

	@Test
	public void customEventLoggedWhileEventsAreSentIsKept() throws Exception {
		GameLauncher.startGame(GameLauncher.create(), true);
		MelneNorStat.onCustomEvent("Shop", true);
		MelneNorStat.onCustomEvent("Shop");
		final CustomEventParams params = new CustomEventParams();
		params.putString("when", "during the send");
		final Thread tester = Thread.currentThread(), late = new Thread(() -> MelneNorStat.onCustomEvent("Shop", params));
		// the send asks the time once it has taken the events: the game logs another "Shop" then
		MelneNorStat.setTimeDelegate(() -> {
			if (Thread.currentThread() == tester) {
				MelneNorStat.setTimeDelegate(null);
				late.start();
				try { late.join(500); } catch (InterruptedException e) {}
			}
			return System.currentTimeMillis() / 1000;
		});
		StatsSdkAccess.sendCustomEvents();
		late.join();
		// The second send must still deliver the event logged during the first one.
		StatsSdkAccess.sendCustomEvents();
		assertNotNull(metric("ce", "during the send"));
	}

	@Test
	public void schedulerJobRemovedFromItsOwnRunRunsNoMore() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final MelneNorStatScheduler scheduler = MelneNorStatScheduler.create();
		// The job removes itself on its third run; after 300 ms the count must still be 3, so no
		// run follows the removal.
		scheduler.addJob(new MelneNorStatSchedulerJob(new MelneNorStatSchedulerRunnable() {
			@Override
			public void run() {
				if (runs.incrementAndGet() == 3)
					scheduler.removeJob(getSchedulerJob());
			}
		}, 0, 5, true));
		Thread.sleep(300);
		assertEquals(3, runs.get());
	}

	@SuppressWarnings("unchecked")
	/** Waits for the worker to receive the metric (with the first value, or for "ce" the body part, when given). */
	private Map<String, String> metric(String code, String... v0) throws InterruptedException {
		// Polls every 20 ms for up to 10 s. A match needs the code in f and, when a value is
		// given, either v0 equal to it or a body containing it. The result is null on timeout,
		// which the callers' asserts turn into a failure.
		long end = System.currentTimeMillis() + 10000;
		do {
			for (Map<String, String> m : (List<Map<String, String>>) server.store.getOrDefault("stats", List.of()))
				if (code.equals(m.get("f")) && (v0.length == 0 || v0[0].equals(m.get("v0")) || String.valueOf(m.get("body")).contains(v0[0])))
					return m;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
