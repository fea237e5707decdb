/*
 * Keeps the request records that Billing_v3 passes to ResponseHandler, plus a version 2 front
 * whose support check and purchase request always return false.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The older (version 2) market billing front, and the request records that the purchase observer receives.
 * This version always bills through Billing_v3 (SDLActivity.SetBillingType), so nothing selects this front:
 * the version 2 service is not offered, and it answers so.
 */
public class BillingService {
	/**
	 * Seeded with the current time in milliseconds and counted up atomically, so concurrent
	 * requests never share an id; a seed of 5000 gives 5000, 5001 and so on.
	 */
	private static final AtomicLong sNextRequestId = new AtomicLong(System.currentTimeMillis());

	private Context mContext;

	/** One purchase request; the request id is unique across starts, since a cancelled order is kept under it. */
	public static class RequestPurchase {
		public final long mRequestId;
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mRequestId = sNextRequestId.getAndIncrement();
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request for the orders the store holds for this user. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public void unbind() {
		// Only drops the context reference.
		mContext = null;
	}
}
