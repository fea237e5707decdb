/* Stand-in for Crashlytics Answers: the purchase event. */
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
	private BigDecimal itemPrice;
	private Currency currency;
	private String itemId;
	private boolean success;

	/**
	 * Keeps the BigDecimal as given, whereas Answers' own PurchaseEvent stores the price converted
	 * to micros.
	 */
	public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
		this.itemPrice = itemPrice;
		return this;
	}

	public PurchaseEvent putCurrency(Currency currency) {
		this.currency = currency;
		return this;
	}

	public PurchaseEvent putItemId(String itemId) {
		this.itemId = itemId;
		return this;
	}

	public PurchaseEvent putSuccess(boolean success) {
		this.success = success;
		return this;
	}

	@Override
	public String toString() {
		return itemId + " " + itemPrice + " " + currency + " success=" + success;
	}
}
