/*
 * Runs in-app purchases end to end. An engine request goes to the billing service and the store's
 * buy screen is answered. The order then waits in PurchaseDatabase until ItemStateObserver hands
 * it to the engine, and after billingReceived it is reported to the payment server, whose received
 * reports collect in payments. Three helpers carry this: answerBuyScreen plays the store screen,
 * deliver waits for an engine call and acknowledges it, and report polls for the server's copy of
 * an order. waitUntilNothingLeft then checks that the database is drained.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.BillingRoutes;
import standin.StandInServer;

/**
 * J25: buying an item, from the engine's billingRequest / payForItem through Billing_v3 and the store stand-in, the
 * order in the PurchaseDatabase and ItemStateObserver, to the engine and the payment server (rcv.php).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static final String PKG = "com.elravo.mycountry2020";
	private ActivityController<SDLActivity> game;
	private List<Map<String, String>> payments;

	@Before
	public void startGame() {
		// Stops an observer left running by an earlier activity before the store is reset and a
		// new game starts.
		if (SDLActivity.mSingleton != null && SDLActivity.mSingleton.mItemObserver != null)
			SDLActivity.mSingleton.mItemObserver.running = false;
		IInAppBillingService.Store.reset();
		StandInServer.start().forget();
		game = GameLauncher.startGame(GameLauncher.create(), true);
		// payments is the list of reports the payment server receives. report polls it, and one
		// test also adds to it directly.
		payments = BillingRoutes.payments(StandInServer.start());
		EngineLog.clear();
	}

	@After
	public void stopGame() throws InterruptedException {
		// The observer and level payment are stopped first. The engine then quits and its thread
		// is joined for up to 5 s, and only after that is the database closed, so the game thread
		// is not left using it.
		SDLActivity.mSingleton.mItemObserver.running = false;
		SDLMain.levelPaymentEnabled = false;
		SDLActivity.nativeQuit();
		game.get().mSDLThread.join(5000);
		PurchaseDatabase.GetInstance(game.get()).close();
	}

	@Test
	public void paidItemReachesEngineThenPaymentServer() {
		IInAppBillingService.Store.setPurchase(PKG + ".item2");
		// The request names item 2 and amount 7. The engine is later told mcNativeBiling(2, 2, 5,
		// 1, 0), and the report carries the store's transaction id, action money and amount 7,
		// with no test field because the purchase was paid.
		SDLMain.billingRequest(2, 7, 1, 0, 0, 1, 3, 0, 4, 1, 11, 22, 0);
		answerBuyScreen();

		deliver("mcNativeBiling(2, 2, 5, 1, 0)");
		Map<String, String> report = report(PKG + ".item2");
		assertEquals("GPA.standin-1", report.get("transaction_id"));
		assertEquals("money", report.get("action"));
		assertEquals("7", report.get("amount"));
		assertNull(report.get("test"));
		assertTrue(report.get("pay_obj").length() > 0);
		waitUntilNothingLeft();
		// Once the server has its report the purchase is consumed, so the store lists no owned
		// items, and jni_getDisp gives the item's display price.
		assertEquals("the purchase is consumed", 0, owned());
		assertEquals("$0.99", SDLMain.jni_getDisp(PKG + ".item2"));
	}

	@Test
	public void paidOfferGetsServerOkAndALaterItemDoesNot() {
		IInAppBillingService.Store.setPurchase(PKG + ".special");
		// payForItem takes the sku, two values the engine gets back in PayedForItem, and the price
		// in cents, which is reported as cents 299.
		SDLMain.payForItem(PKG + ".special", 4, 17, 299);
		answerBuyScreen();
		deliver("PayedForItem(" + PKG + ".special, 4, 17, GPA.standin-1)");
		Map<String, String> report = report(PKG + ".special");
		assertEquals("chest", report.get("action"));
		assertEquals("299", report.get("cents"));
		assertTrue(EngineLog.waitFor("PayedForItemServerOK(" + PKG + ".special, 4, 17, GPA.standin-1)", 5000));

		// An ordinary item follows the offer. The 500 ms sleep gives a late server answer time to
		// arrive, so the count proves PayedForItemServerOK was sent only for the offer.
		IInAppBillingService.Store.setPurchase(PKG + ".dollar6");
		SDLMain.billingRequest(6, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0);
		answerBuyScreen();
		deliver("mcNativeBiling(2, 6, 5, 0, 0)");
		report(PKG + ".dollar6");
		waitUntilNothingLeft();
		GameLauncher.sleep(500);
		assertEquals(EngineLog.lines().toString(), 1, count("PayedForItemServerOK("));
	}

	@Test
	public void unpaidRequestsEndInTheCancelPaths() {
		// With no purchase set in the store the request goes unpaid. The offer ends in
		// PayedForItemCancel, yet the server still gets a report, marked test 1.
		SDLMain.payForItem(PKG + ".special", 4, 17, 299);
		answerBuyScreen();
		assertTrue(EngineLog.waitFor("PayedForItemCancel(" + PKG + ".special, 4, 17)", 15000));
		assertEquals("1", report(PKG + ".special").get("test"));

		SDLMain.billingRequest(3, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0);
		answerBuyScreen();
		assertEquals("1", report(PKG + ".item3").get("test"));
		waitUntilNothingLeft();

		SDLMain.payForItem(PKG + ".other", 5, 18, 99);
		// An error RESPONSE_CODE arriving with RESULT_OK still cancels the pending payForItem once
		// the main looper runs the posted handling.
		Intent error = new Intent().putExtra("RESPONSE_CODE", 6);
		game.get().onActivityResult(Billing_v3.BUY_REQUEST, Activity.RESULT_OK, error);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EngineLog.lines().contains("PayedForItemCancel(" + PKG + ".other, 5, 18)"));

		// With billing unbound the request is refused at once: the engine gets mcNativeBiling(1,
		// 0, 0, 0, 0) and nothing is delivered.
		SDLActivity.mNewBilling.Unbind();
		SDLMain.billingRequest(3, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0);
		assertTrue(EngineLog.lines().contains("mcNativeBiling(1, 0, 0, 0, 0)"));
		assertEquals(0, count("mcNativeBiling(2"));
	}

	@Test
	public void skuBuiltByBillingRequestIsReadBackByItemStateObserver() {
		// The first value of each request and its two later ones decide the sku the store must
		// hold. For example, {8, 9, 1} with level payment on gives dollar8.level9ab1, and calls
		// lists what the engine is then told for each, such as 3, 5 for item3ab2.
		SDLMain.levelPaymentEnabled = true;
		int[][] requests = {{13, 3, 0}, {17, 3, 0}, {22, 3, 0}, {36, 3, 0}, {48, 3, 0}, {8, 9, 1}, {3, 9, 2}};
		String[] skus = {"item1ruby", "dollar7ruby", "item2saph", "dollar6mult", "dollar8dble", "dollar8.level9ab1", "item3ab2"};
		for (int i = 0; i < requests.length; i++) {
			IInAppBillingService.Store.setPurchase(PKG + "." + skus[i]);
			SDLMain.billingRequest(requests[i][0], 1, 0, 0, 0, 0, 0, 0, requests[i][1], 1, requests[i][2]);
			answerBuyScreen();
		}
		String[] calls = {"13, 5", "17, 5", "22, 5", "36, 5", "48, 5", "8, 9", "3, 5"};
		for (String call : calls)
			deliver("mcNativeBiling(2, " + call + ", 1, 0)");
		assertEquals(7, count("mcNativeBiling(2"));
		waitUntilNothingLeft();
	}

	@Test
	public void coinAndCurrencyMarkersAndServerFail() {
		PurchaseDatabase db = PurchaseDatabase.GetInstance(SDLActivity.mSingleton);
		// The payload's c=300=c and a=EUR=a markers become comment 300 and currency EUR in the
		// report, and waschest becomes was_chest 1.
		db.insertOrder("ext-1", PKG + ".dollar6", Consts.PurchaseState.PURCHASED, 1000L, "3;1;0;1;0;9;0;9;waschest;g;c=300=c;a=EUR=a");
		deliver("mcNativeBiling(2, 300, 0, 2, 1)");
		Map<String, String> report = report(PKG + ".dollar6");
		assertEquals("300", report.get("comment"));
		assertEquals("EUR", report.get("currency"));
		assertEquals("1", report.get("was_chest"));

		// An entry for ext-2 is put in the list before the order is delivered. Exactly one more
		// report must follow, so the order is sent once and not retried.
		payments.add(Map.of("transaction_id", "ext-2"));
		db.insertOrder("ext-2", PKG + ".item1", Consts.PurchaseState.PURCHASED, 1000L, "1;0;0;0;0;2;0;2;nochest;g");
		deliver("mcNativeBiling(2, 1, 5, 0, 0)");
		waitUntilNothingLeft();
		assertEquals("a FAIL is final", 2, payments.stream().filter(p -> "ext-2".equals(p.get("transaction_id"))).count());
	}

	@Test
	public void storeHoldingAPurchaseAfterARestartGivesItOnce() {
		IInAppBillingService.Store.setPurchase(PKG + ".item4");
		SDLMain.billingRequest(4, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent lateAnswer = IInAppBillingService.Store.buyScreenAnswer();

		SDLMain.mcSetFlag(91, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.get().getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		game.get().onActivityResult(Billing_v3.BUY_REQUEST, Activity.RESULT_OK, lateAnswer);
		deliver("mcNativeBiling(2, 4, 5, 0, 0)");
		report(PKG + ".item4");
		waitUntilNothingLeft();
		assertEquals(1, count("mcNativeBiling(2"));
	}

	/** Plays the store's buy screen, answering the intent that Billing_v3 started. */
	private void answerBuyScreen() {
		// The looper runs first so Billing_v3 has started its intent sender. A RESPONSE_CODE of 0
		// maps to RESULT_OK; anything else, or a missing code read as 1, maps to RESULT_CANCELED.
		shadowOf(Looper.getMainLooper()).idle();
		int request = shadowOf(game.get()).getLastIntentSenderRequest().requestCode;
		Intent data = IInAppBillingService.Store.buyScreenAnswer();
		game.get().onActivityResult(request, data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the engine to be told a call, then plays the engine's billingReceived. */
	private static void deliver(String call) {
		// Fails with the log's lines when the call has not arrived within 15 s. billingReceived
		// then acknowledges the call the way the engine would.
		assertTrue(EngineLog.lines().toString(), EngineLog.waitFor(call, 15000));
		SDLMain.billingReceived();
	}

	private Map<String, String> report(String sku) {
		// Polls up to 750 times at 20 ms, about 15 s, and returns the first report with this sku;
		// a later report for the same sku is never returned.
		for (int i = 0; i < 750; i++) {
			for (Map<String, String> p : payments)
				if (sku.equals(p.get("sku")))
					return p;
			GameLauncher.sleep(20);
		}
		throw new AssertionError("no payment report for " + sku + ": " + payments);
	}

	/** Waits until no order is left for the engine or the payment server. */
	private static void waitUntilNothingLeft() {
		PurchaseDatabase db = PurchaseDatabase.GetInstance(SDLActivity.mSingleton);
		// Both purchased queries, true and false, must return null. The loop polls up to 500 times
		// at 20 ms, about 10 s, before the final check.
		for (int i = 0; i < 500 && (db.queryAllPurchasedItems(true) != null || db.queryAllPurchasedItems(false) != null); i++)
			GameLauncher.sleep(20);
		assertFalse(db.queryAllPurchasedItems(true) != null || db.queryAllPurchasedItems(false) != null);
	}

	private static int count(String prefix) {
		List<String> lines = EngineLog.lines();
		return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
	}

	private static int owned() {
		try {
			// Asks the billing service for owned in-app items with API version 3. Any failure,
			// including a missing list, fails the test.
			return IInAppBillingService.Stub.asInterface(null).getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
