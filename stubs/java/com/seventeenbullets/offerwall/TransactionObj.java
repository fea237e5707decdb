/* Stand-in for the offerwall SDK: one offer transaction; only the fields the app reads. */
package com.seventeenbullets.offerwall;

public class TransactionObj {
	public String gameId;
	public String transactionId;
	public int money;
}
