/*
 * Binds the store's billing service in the constructor and reaches it through Service(), which
 * guards mService with the mConnection monitor and may wait for the binding. RequestItem keeps its
 * request in mPending and launches the buy screen on the UI thread; the activity's result must
 * then be passed to ActivityResult, which matches it to that request. Record turns each purchase
 * JSON into a purchaseResponse and consumes it on a separate thread. SKU details are cached in
 * mDetails so that Record can report prices. After Unbind, every call finds no service.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Google Play in-app billing, version 3. It binds the store's billing service, opens the store's buy screen for a
 * SKU with the game's developer payload, and records what the buy screen answers in the PurchaseDatabase (through
 * ResponseHandler), from which ItemStateObserver gives the item to the game and reports it to the payment server.
 * A recorded purchase is consumed, so that it can be bought again. CheckInventory records the purchases the store
 * still holds; GetDispl gives an item's display price.
 */
public class Billing_v3 {
	/**
	 * Request code for the buy screen; ActivityResult ignores any other code.
	 */
	static final int BUY_REQUEST = 1001;
	private static final int API_VERSION = 3;

	private final SDLActivity mActivity;
	private final String mPackageName;
	/**
	 * True only when bindService accepted the binding. Service() waits only while it is true, and
	 * Unbind clears it.
	 */
	private boolean mBound;
	private IInAppBillingService mService;
	/**
	 * The one request whose buy screen is open. A new RequestItem replaces it, and ActivityResult
	 * clears it once the screen has answered.
	 */
	private volatile BillingService.RequestPurchase mPending;
	/** The store's details of each SKU asked for so far (price, currency). */
	private final Map<String, JSONObject> mDetails = new ConcurrentHashMap<String, JSONObject>();

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Setting mService under the monitor and calling notifyAll wakes the threads waiting
			// in Service().
			synchronized (mConnection) {
				mService = IInAppBillingService.Stub.asInterface(service);
				mConnection.notifyAll();
			}
			// The support check runs on the callback's thread, the main thread, where Service()
			// does not wait; mService is already set by then.
			ResponseHandler.checkBillingSupportedResponse(IsBillingSupported());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mConnection) {
				mService = null;
			}
		}
	};

	public Billing_v3(SDLActivity activity) {
		mActivity = activity;
		mPackageName = activity.getPackageName();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			// If bindService returns false or throws, mBound stays false and Service() returns
			// null without waiting.
			mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception exception) {
			IntLog.d("bill_v3", "bind failed: " + exception);
		}
	}

	/**
	 * The connected service. Off the main thread it waits up to 5 s for a binding that is still on its way.
	 */
	private IInAppBillingService Service() {
		synchronized (mConnection) {
			// Never waits on the main thread, since the connection callback that would end the
			// wait is delivered there.
			if (mService == null && mBound && Looper.myLooper() != Looper.getMainLooper()) {
				try {
					// wait releases the monitor so that onServiceConnected can set the service;
					// after a notify or 5000 ms, mService is returned, possibly still null.
					mConnection.wait(5000);
				} catch (InterruptedException exception) {
				}
			}
			return mService;
		}
	}

	public boolean IsBillingSupported() {
		IInAppBillingService service = Service();
		try {
			// Response code 0 is RESULT_OK; a remote call that throws counts as unsupported.
			return service != null && service.isBillingSupported(API_VERSION, mPackageName, "inapp") == 0;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Opens the store's buy screen; its answer comes to ActivityResult. False when the request cannot be made.
	 */
	public boolean RequestItem(String sku, String payload) {
		IInAppBillingService service = Service();
		if (service == null) {
			return false;
		}
		// Made before the remote calls so that a refused buy intent can be reported under this
		// request.
		final BillingService.RequestPurchase request = new BillingService.RequestPurchase(sku, payload);
		try {
			// Fetched first so that mDetails holds the price when Record reports the purchase.
			Details(sku);
			Bundle buy = service.getBuyIntent(API_VERSION, mPackageName, sku, "inapp", payload);
			int code = buy.getInt("RESPONSE_CODE");
			IntLog.d("bill_v3", "buy intent for " + sku + ": " + code);
			if (code != 0) {
				// The nonzero code goes to the observer as its enum, so 7 becomes
				// RESULT_ITEM_ALREADY_OWNED.
				ResponseHandler.responseCodeReceived(mActivity, request, Consts.ResponseCode.valueOf(code));
				return false;
			}
			final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// Set before launching, since ActivityResult drops an answer when no request is
			// pending.
			mPending = request;
			// The buy screen is started on the UI thread; the caller's thread has already made the
			// blocking remote calls.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST, new Intent(), 0, 0, 0);
					} catch (Exception exception) {
						// A launch failure clears the pending request and reports RESULT_ERROR for
						// it.
						mPending = null;
						ResponseHandler.responseCodeReceived(mActivity, request, Consts.ResponseCode.RESULT_ERROR);
					}
				}
			});
			return true;
		} catch (Exception exception) {
			IntLog.d("bill_v3", "request failed: " + exception);
			return false;
		}
	}

	/**
	 * The buy screen's answer: a purchase is recorded; a closed screen is recorded as a cancelled order, which the
	 * game and the payment server receive like any other; an error goes to the observer.
	 */
	public void ActivityResult(int requestCode, int resultCode, Intent data) {
		// The volatile field is read once, so the check and the use see the same request.
		BillingService.RequestPurchase request = mPending;
		if (requestCode != BUY_REQUEST || request == null) {
			return;
		}
		// Cleared before handling, so a second result for the same screen is ignored.
		mPending = null;
		// Without data the code counts as 0, so resultCode alone decides the outcome.
		int code = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
		IntLog.d("bill_v3", "buy screen answered " + resultCode + ", code " + code);
		if (resultCode == Activity.RESULT_OK && code == 0) {
			// A purchase that cannot be parsed and recorded is reported as RESULT_ERROR.
			boolean recorded = data != null && Record(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			ResponseHandler.responseCodeReceived(mActivity, request, recorded ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_ERROR);
		} else if (code == 1 || (resultCode == Activity.RESULT_CANCELED && code == 0)) {
			ResponseHandler.purchaseResponse(mActivity, Consts.PurchaseState.CANCELED, request.mProductId, "" + request.mRequestId, System.currentTimeMillis(), request.mDeveloperPayload);
		} else {
			// Any other outcome is reported by its code; RESULT_OK with code 6, for example,
			// becomes RESULT_ERROR.
			ResponseHandler.responseCodeReceived(mActivity, request, Consts.ResponseCode.valueOf(code));
		}
	}

	/**
	 * Records the purchases the store still holds (bought, not consumed), e.g. when the game ended before the buy
	 * screen answered.
	 */
	public void CheckInventory() {
		BillingService.RestoreTransactions request = new BillingService.RestoreTransactions();
		IInAppBillingService service = Service();
		// Stays RESULT_SERVICE_UNAVAILABLE when no service is connected; the outcome is reported
		// in every case.
		Consts.ResponseCode result = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		try {
			if (service != null) {
				Bundle owned = service.getPurchases(API_VERSION, mPackageName, "inapp", null);
				result = Consts.ResponseCode.valueOf(owned.getInt("RESPONSE_CODE"));
				if (result == Consts.ResponseCode.RESULT_OK) {
					ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The purchase and signature lists run in parallel by index.
					for (int i = 0; i < purchases.size(); i++) {
						Record(purchases.get(i), signatures.get(i));
					}
				}
			}
		} catch (Exception exception) {
			result = Consts.ResponseCode.RESULT_ERROR;
		}
		ResponseHandler.responseCodeReceived(mActivity, request, result);
	}

	/**
	 * The store's display price of a SKU, or "" when the store does not give one.
	 */
	public String GetDispl(String sku) {
		JSONObject details = Details(sku);
		// A cached entry without a price also gives an empty string through optString.
		return details == null ? "" : details.optString("price");
	}

	public void Unbind() {
		synchronized (mConnection) {
			// Guarded so that a second Unbind does not unbind again; clearing mService makes every
			// later call find no service.
			if (mBound) {
				mBound = false;
				try {
					mActivity.unbindService(mConnection);
				} catch (Exception exception) {
				}
			}
			mService = null;
		}
	}

	private JSONObject Details(String sku) {
		// A cached entry returns without a remote call, and entries are never removed.
		JSONObject details = mDetails.get(sku);
		IInAppBillingService service;
		if (details != null || (service = Service()) == null) {
			return details;
		}
		try {
			Bundle query = new Bundle();
			ArrayList<String> skus = new ArrayList<String>();
			skus.add(sku);
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle result = service.getSkuDetails(API_VERSION, mPackageName, "inapp", query);
			if (result.getInt("RESPONSE_CODE") == 0) {
				// Entries are stored under the productId the store returns, and the asked SKU is
				// looked up afterwards, so the result is null when the store does not list that
				// SKU.
				for (String json : result.getStringArrayList("DETAILS_LIST")) {
					details = new JSONObject(json);
					mDetails.put(details.getString("productId"), details);
				}
			}
		} catch (Exception exception) {
			IntLog.d("bill_v3", "details failed: " + exception);
		}
		return mDetails.get(sku);
	}

	/**
	 * Records one purchase as an order (its payload, then ";JsonStart" and the purchase data, which the payment server
	 * receives) and consumes it.
	 */
	private boolean Record(String purchaseData, String signature) {
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			String sku = purchase.getString("productId");
			String token = purchase.getString("purchaseToken");
			// Without an orderId, the purchase token serves as the order id.
			String orderId = purchase.optString("orderId", token);
			JSONObject details = mDetails.get(sku);
			// purchaseState indexes PurchaseState, so 0 gives PURCHASED; a state outside 0..2
			// throws and the purchase is not recorded. A payload of abc becomes abc;JsonStart
			// followed by the purchase JSON.
			ResponseHandler.purchaseResponse(mActivity, Consts.PurchaseState.values()[purchase.getInt("purchaseState")], sku, orderId, purchase.getLong("purchaseTime"), purchase.optString("developerPayload") + ";JsonStart" + purchaseData);
			if (details != null) {
				// Micros divided by 10000 give hundredths of the currency unit, so 990000 gives
				// 99. This step is skipped when the SKU's details were never fetched.
				ReferralHelper.OnPurchaseEventNotValidated(purchaseData, signature, details.getString("price"), details.getString("price_currency_code"), (int) (details.getLong("price_amount_micros") / 10000));
			}
			// Consumed only after purchaseResponse has been called for this purchase.
			Consume(token);
			return true;
		} catch (Exception exception) {
			IntLog.d("bill_v3", "purchase not recorded: " + exception);
			return false;
		}
	}

	private void Consume(final String token) {
		// Uses the field directly, without waiting; when no service is connected, the token is not
		// consumed.
		final IInAppBillingService service = mService;
		if (service == null) {
			return;
		}
		// A new thread per token keeps the blocking remote call off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					IntLog.d("bill_v3", "consumed: " + service.consumePurchase(API_VERSION, mPackageName, token));
				} catch (Exception exception) {
				}
			}
		}).start();
	}
}
