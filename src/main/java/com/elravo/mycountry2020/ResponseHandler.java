/*
 * Static hub between the billing code and the UI. Each result method reads the current observer
 * and, if there is one, posts the matching call to that observer's handler. Results arriving with
 * no observer are dropped; orders are the exception, because purchaseResponse stores them first.
 * The two responseCodeReceived overloads are chosen by the request's static type.
 */
package com.elravo.mycountry2020;

import android.content.Context;

/**
 * Routes the billing results to the registered PurchaseObserver (the activity registers it while it is started).
 * Orders are written to the PurchaseDatabase whether or not an observer is registered.
 */
public class ResponseHandler {
	/**
	 * Holds at most one observer; a later register replaces the earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears only if the same observer is still registered, so a late unregister cannot drop a
	 * newer one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		// The observer is read once under the lock; if it unregisters after this, the posted
		// callback still reaches it.
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * An order the store reported: it goes to the database, from which the game and the payment server receive it.
	 */
	public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId, String orderId, final long purchaseTime, final String developerPayload) {
		// Stored before the observer is told, so the order is kept even with no observer
		// registered.
		PurchaseDatabase.GetInstance(context).insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					// Quantity is always 1.
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}

	public static void responseCodeReceived(Context context, final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(Context context, final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				@Override
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
