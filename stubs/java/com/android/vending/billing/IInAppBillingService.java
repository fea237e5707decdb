/* Stand-in for Google Play's in-app billing service interface (IInAppBillingService, billing API version 3): only the
 * calls that Billing_v3 makes. This host has no Play Store behind the binding, so Stub.asInterface gives the stand-in
 * store below for any binder. The store answers as a user who has not paid: nothing is owned and the buy screen answers
 * "cancelled". Only a test's own call (Store.setPurchase) makes the user pay for a SKU on its next buy screen. */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService)
				return (IInAppBillingService) obj;
			// Any binder, even null, gives the store here; a generated AIDL Stub returns null for
			// null and otherwise a proxy to the bound Play service.
			return Store.INSTANCE;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** The stand-in store. Every SKU costs $0.99. */
	final class Store extends Stub {
		static final Store INSTANCE = new Store();

		private static final Set<String> willPay = new HashSet<String>();
		/** Purchases paid for and not consumed yet, as purchase data by SKU. */
		private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
		private static String lastBuySku;
		private static int orders;

		/** Test hook: the user pays for this SKU on its next buy screen. */
		public static void setPurchase(String sku) {
			synchronized (INSTANCE) {
				willPay.add(sku);
			}
		}

		/** Test hook: what the last buy screen gives back as the activity result's data (RESPONSE_CODE 0 with the purchase, or 1: cancelled). */
		public static Intent buyScreenAnswer() {
			synchronized (INSTANCE) {
				JSONObject purchase = owned.get(lastBuySku);
				Intent data = new Intent();
				data.putExtra("RESPONSE_CODE", purchase == null ? 1 : 0);
				if (purchase != null) {
					data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
					data.putExtra("INAPP_DATA_SIGNATURE", "");
				}
				return data;
			}
		}

		/** Test hook: back to a user who has not paid. */
		public static void reset() {
			synchronized (INSTANCE) {
				willPay.clear();
				owned.clear();
				lastBuySku = null;
				orders = 0;
			}
		}

		@Override
		public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
			// Always 0 here whatever the version or type; Play answers 3, billing unavailable, for
			// an unsupported one.
			return 0;
		}

		@Override
		public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			// Every SKU asked gets details here, all at one price; Play lists only products the
			// app defines.
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$0.99").put("price_amount_micros", 990000).put("price_currency_code", "USD").toString());
				} catch (JSONException e) {
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			lastBuySku = sku;
			if (willPay.remove(sku)) {
				orders++;
				try {
					owned.put(sku, new JSONObject().put("orderId", "GPA.standin-" + orders).put("packageName", packageName).put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", developerPayload).put("purchaseToken", "standin-token-" + orders));
				} catch (JSONException e) {
				}
			}
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
			Bundle result = new Bundle();
			// Always 0 here, even for a SKU already owned; Play answers 7, item already owned,
			// then.
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(owned.keySet());
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (JSONObject purchase : owned.values()) {
				data.add(purchase.toString());
				// Signatures are empty here; Play signs each purchase's data with the app's key.
				signatures.add("");
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
				if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
					owned.remove(purchase.getKey());
					return 0;
				}
			}
			return 8;
		}
	}
}
