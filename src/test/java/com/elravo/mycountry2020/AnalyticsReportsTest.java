/*
 * Starts the game against a local server that keeps what is posted to it. It then checks that each
 * reported game event reaches the analytics log tags, the our_log records and the stats records.
 * Log lines are matched by tag and substrings through count and logged. Server records are polled
 * for up to ten seconds by wait and sentIds, since other threads post them. The stats SDK and the
 * server's records are reset before each test, so a record from an earlier test is never matched.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elravo.gic2.GIC20;
import com.elravo.gistat2.StatsSdkAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** J23 the analytics reports: ReferralHelper's fan-out to the analytics stand-ins, our_log.php, GIC20 and the stats SDK. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportsTest {
	private StandInServer server;

	@Before
	public void freshStart() throws Exception {
		StatsSdkAccess.reset();
		server = StandInServer.start();
		server.forget();
	}

	@After
	public void stopEngine() {
		// Only tests that started the engine quit it; the purchase test only creates the activity.
		if (GameLauncher.inNativeInit())
			SDLActivity.nativeQuit();
	}

	@Test
	public void gameEventsReachAnalyticsOurLogAndStats() throws Exception {
		GameLauncher.startGame(GameLauncher.create(), true);
		// The launch posts an our_log record with code 1; its client_id is kept to compare with
		// later reports.
		Map<String, String> start = wait("our_log", "code", "1");
		assertEquals("1", start.get("sanity"));
		assertTrue(logged("AppsFlyer", "startTracking " + ReferalIds.ID_APPSFLY) && logged("Flurry", "onStartSession"));
		assertTrue(logged("GoogleAnalytics", "analytics_new send ", "{type=screenview, session=start}"));

		SDLMain.jni_ReportScreen("GameScreen");
		// Reporting a screen posts code 20 carrying the same client_id as the start record.
		assertEquals(start.get("client_id"), wait("our_log", "code", "20").get("client_id"));
		assertTrue(logged("GoogleAnalytics", "analytics_new send ", "{type=event, category=orientation, action=current, label=orientation"));
		// The 3 passed here comes out as value=3000 in the timing report.
		SDLMain.jni_TimerData(3);
		assertTrue(logged("GoogleAnalytics", "{type=timing, category=loading, value=3000, variable=loadingscreen"));

		// Toggle event 100 is reported as tutorial completed to several tags and to the stats
		// server, as a record whose v0 is -2.
		SDLMain.EvtCall_ToggleEvent(100);
		assertTrue(logged("GoogleAnalytics", "analytics send ", "{type=event, category=gameplay, action=tutorial, label=completed}"));
		assertTrue(logged("AppsFlyer", "trackEvent tutorial") && logged("Answers", "logCustom Tutorial Completed"));
		assertNotNull(wait("stats", "v0", "-2"));
		SDLMain.mcSetFlag(97, 7);
		assertTrue(logged("Answers", "logLevelEnd level7 success=true"));

		// An install referrer broadcast goes to three tags and is kept under the inst_ref setting.
		new BillingReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		assertTrue(logged("Flurry", "referrer utm_source=ad") && logged("GoogleAnalytics", "referrer utm_source=ad") && logged("AppsFlyer", "referrer utm_source=ad"));
		assertEquals("utm_source=ad", SDLMain.GetSetting_String("inst_ref", "", ""));

		// The part before the question mark becomes the button, and the query pairs become
		// attributes.
		GlobalLog.Log("swrve", "Shop", "buy/gems?item=5", 1);
		assertTrue(logged("SwrveSDK", "event Shop {", "item=5", "button=buy/gems"));
	}

	@Test
	public void firstPurchaseReportedOnceAndStoreTypeFollowsExtras() throws Exception {
		GameLauncher.create();
		ReferralHelper.OnPurchaseEvent("", "", "", "", 0);
		// Offer type 1 with cents 199 is reported as price 1.99, with the signature as the
		// transaction id and the name starterpack.
		ReferralHelper.PurchaseSucceed(extras("offer", "1", "type", "1", "sku", "starter", "cents", "199"), "sig-1");
		assertEquals(1, count("AppsFlyer", "trackEvent first_buy"));
		assertTrue(logged("GoogleAnalytics", "analytics send ", "{type=item, transactionId=sig-1, name=starterpack, sku=starter, category=, price=1.99"));

		// A sku with an amount but no offer is reported under the name dollars.
		ReferralHelper.PurchaseSucceed(extras("sku", "pack_dollars", "amount", "99"), "sig-2");
		assertTrue(logged("GoogleAnalytics", "{type=item, transactionId=sig-2, name=dollars"));
		// an offer whose type is not a number skips the store reports
		ReferralHelper.PurchaseSucceed(extras("offer", "1", "type", "x", "sku", "s", "cents", "5"), "sig-3");
		assertEquals(0, count("GoogleAnalytics", "sig-3"));
		// first_buy still counts 1 after three purchases, so only the first purchase reports it.
		assertEquals(1, count("AppsFlyer", "trackEvent first_buy"));
	}

	@Test
	public void gic20SendsPlayerIdsAgainOnlyWhenOneChanged() throws Exception {
		GameLauncher.startGame(GameLauncher.create(), true);
		// Two calls with nothing changed, then a new fbid; sending the queued events pushes them
		// to the server now rather than on the SDK's timer.
		GIC20.OnDeviceChange();
		GIC20.OnDeviceChange();
		SDLMain.SetSetting_String("fbid", "", "fb-42");
		GIC20.OnDeviceChange();
		StatsSdkAccess.sendCustomEvents();
		List<String> sent = sentIds("fb-42");
		assertTrue(sent.get(sent.size() - 1).contains("\"facebook_id\":\"fb-42\""));
		// Neighbouring records must differ, which proves the unchanged repeat call sent nothing
		// new.
		for (int i = 1; i < sent.size(); i++)
			assertNotEquals(sent.get(i - 1), sent.get(i));
	}

	/** The ids records sent so far (the SDK's own 120 s job may send some too), once one holds the text. */
	@SuppressWarnings("unchecked")
	private List<String> sentIds(String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			List<String> ids = new ArrayList<>();
			// Only ce records whose body has gic_ids count; each record's p object is kept as text
			// so records compare as strings.
			for (Map<String, String> m : (List<Map<String, String>>) server.store.getOrDefault("stats", List.of()))
				if ("ce".equals(m.get("f")) && m.get("body").contains("\"gic_ids\"")) {
					JSONArray records = new JSONObject(m.get("body")).getJSONArray("gic_ids");
					for (int i = 0; i < records.length(); i++)
						ids.add(records.getJSONObject(i).getJSONObject("p").toString());
				}
			// Matching the whole list's text lets the fragment appear in any record.
			if (ids.toString().contains(text))
				return ids;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no ids with " + text + ": " + server.store.get("stats"));
	}

	private static Map<String, String> extras(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** How many of the tag's log lines hold all the parts. */
	private static int count(String tag, String... parts) {
		int n = 0;
		// Walking a copy keeps the loop apart from lines logged while it runs.
		for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(tag))) {
			boolean all = true;
			for (String part : parts)
				all &= item.msg.contains(part);
			if (all) n++;
		}
		return n;
	}

	private static boolean logged(String tag, String... parts) {
		return count(tag, parts) > 0;
	}

	/** Waits for the stand-in server to keep a record in the list with the field's value. */
	@SuppressWarnings("unchecked")
	private Map<String, String> wait(String list, String field, String value) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			for (Map<String, String> m : (List<Map<String, String>>) server.store.getOrDefault(list, List.of()))
				if (value.equals(m.get(field)))
					return m;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no " + field + "=" + value + " in " + list + ": " + server.store.get(list));
	}
}
