/*
 * Writes 33 purchase rows through the engine, sends the money log to the test server, and checks
 * that a single request carried the first 32 rows while the 33rd stays behind for the next send.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BillingRoutes;
import standin.StandInServer;

/** J21: the money log rows the game writes (logCBPurchase) go to rcv.php with sendMoneyLog, at most 32 a time. */
@RunWith(RobolectricTestRunner.class)
public class MoneyLogTest {

	@Test
	public void rowsWrittenByGameAreSentAndRemovedThirtyTwoAtATime() {
		StandInServer server = StandInServer.start();
		server.forget();
		GameLauncher.create();
		for (int i = 1; i <= 33; i++)
			SDLMain.logCBPurchase(i, 10 * i, i % 3, 1000 + i);
		assertEquals("the log survives a restart", 33, new MoneyLog().getEntry(32).action);

		SDLMain.sendMoneyLog();
		List<String> sent = BillingRoutes.moneyLog(server);
		// Waits up to 250 × 20 ms = 5 s for the sent rows to be removed, which shows when index 1
		// is empty.
		for (int i = 0; i < 250 && SDLActivity.moneyLog.getEntry(1) != null; i++)
			GameLauncher.sleep(20);
		assertEquals(1, sent.size());
		// Row i is written as i, 10·i, i % 3, 1000 + i, so row 1 is 1|10|1|1001 and row 2 is
		// 2|20|2|1002.
		assertTrue(sent.get(0), sent.get(0).startsWith("1|10|1|1001|2|20|2|1002|"));
		// 32 rows of 4 fields each make 128 values separated by "|".
		assertEquals(32 * 4, sent.get(0).split("\\|").length);
		assertEquals("the 33rd row waits for the next send", 33, SDLActivity.moneyLog.getEntry(0).action);
		assertNull(SDLActivity.moneyLog.getEntry(1));
	}
}
