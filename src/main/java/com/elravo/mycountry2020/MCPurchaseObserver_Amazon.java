/*
 * Connects the Amazon in-app purchasing service to the app's purchase database. Init registers a
 * listener, queries product data for a fixed SKU set and asks for purchase updates. BillingRequest
 * starts a purchase and stores the caller's payload in shared preferences under the returned
 * request id. When a successful purchase response arrives, onPurchaseResponse reads that payload
 * back by the same request id, records the order and reports fulfillment. The static saved flag
 * lets that read wait briefly while a write is in progress.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

public class MCPurchaseObserver_Amazon implements PurchasingListener
{
	/**
	 * Non-null once InitConverter has run, and OnResume checks it so no update request is sent
	 * before Init. The listener registered in Init is a separate instance.
	 */
	protected static MCPurchaseObserver_Amazon mInst = null;
	/**
	 * False only while SaveDevPL is writing, and GetDevPL polls it. It starts true so reads made
	 * before any save do not wait.
	 */
	protected static boolean saved = true;

	public static void InitConverter()
	{
		mInst = new MCPurchaseObserver_Amazon();
	}

	/**
	 * Passes reset=false, so the service reports only receipts since the last sync. The response
	 * is only logged in onPurchaseUpdatesResponse.
	 */
	public static void OnResume()
	{
		if (mInst != null)
		{
			IntLog.d("AmazonPay", "Getting updates");
			PurchasingService.getPurchaseUpdates(false);
		}
	}

	/**
	 * Only logs the count, and product data is not kept anywhere.
	 */
	public void onProductDataResponse(ProductDataResponse productDataResponse) {
		IntLog.d("AmazonPay", "-------------------------------------");
		IntLog.d("AmazonPay", "Got on data response");
		IntLog.d("AmazonPay", "Product count returned: " + productDataResponse.getProductData().size());
		IntLog.d("AmazonPay", "-------------------------------------");
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		IntLog.d("AmazonPay", "onPurchaseUpdatesResponse count: " + purchaseUpdatesResponse.getReceipts().size());
	}

	public void onUserDataResponse(UserDataResponse userDataResponse) {
		IntLog.d("AmazonPay", "onUserDataResponse");
	}

	/**
	 * The request id ties this response to the payload saved by BillingRequest. Statuses other
	 * than SUCCESSFUL are only logged, with nothing stored or fulfilled.
	 */
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		String aReqID = purchaseResponse.getRequestId().toString();
		IntLog.d("AmazonPay", "-------------------------------------");
		IntLog.d("AmazonPay", "Got on purchase response");
		IntLog.d("AmazonPay", "Req ID: " + aReqID);
		IntLog.d("AmazonPay", "User ID: " + purchaseResponse.getUserData().getUserId());
		IntLog.d("AmazonPay", "Status ID: " + purchaseResponse.getRequestStatus().toString());
		if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
		{
			IntLog.d("AmazonPay", "Purchase token: " + purchaseResponse.getReceipt().getReceiptId());
			String aSKU = purchaseResponse.getReceipt().getSku();
			String aDevPL = GetDevPL(aReqID);
			IntLog.d("AmazonPay", "SKU: " + aSKU);
			IntLog.d("AmazonPay", "DevPL: " + aDevPL);
			Gson aGson = new Gson();
			String aJSON = aGson.toJson(purchaseResponse);
			IntLog.d("AmazonPay", "Serialized purchase response: " + aJSON);
			PurchaseDatabase db = PurchaseDatabase.GetInstance(SDLActivity.mSingleton);
			// The time is stored in seconds. The last column joins the payload, the marker
			// ";JsonStart" and the JSON, so a payload "x;y" gives "x;y;JsonStart{...}", and
			// readers can split at the marker.
			db.insertOrder( purchaseResponse.getReceipt().getReceiptId(), aSKU, Consts.PurchaseState.PURCHASED, System.currentTimeMillis()/1000, aDevPL + ";JsonStart" + aJSON);
			db.close();
			// Runs only after the order is inserted and the database closed, so a purchase is
			// never reported fulfilled without being recorded first.
			PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
		}
		IntLog.d("AmazonPay", "-------------------------------------");
  	}

	/**
	 * InitConverter must come first, or the OnResume call at the end would skip its update
	 * request. The listener is registered before the product and update queries so their responses
	 * reach it. SDLActivity.mSingleton must already exist.
	 */
	public static void Init()
	{
		InitConverter();
		PurchasingService.registerListener(SDLActivity.mSingleton, new MCPurchaseObserver_Amazon());
		// The set only feeds the product-data query, whose result is logged. BillingRequest never
		// checks a SKU against it.
		Set<String> productSkus = new HashSet<String>();
		productSkus.add("com.elravo.mycountry2020.dollar5");
		productSkus.add("com.elravo.mycountry2020.dollar6");
		productSkus.add("com.elravo.mycountry2020.dollar7");
		productSkus.add("com.elravo.mycountry2020.dollar8");
		productSkus.add("com.elravo.mycountry2020.dollar9");
		productSkus.add("com.elravo.mycountry2020.item0");
		productSkus.add("com.elravo.mycountry2020.item1");
		productSkus.add("com.elravo.mycountry2020.item2");
		productSkus.add("com.elravo.mycountry2020.item3");
		productSkus.add("com.elravo.mycountry2020.item4");
		productSkus.add("com.elravo.mycountry2020.dollar9ab2");
		productSkus.add("com.elravo.mycountry2020.item4ab2");
		productSkus.add("com.elravo.mycountry2020.dollar9ab1");
		productSkus.add("com.elravo.mycountry2020.item4ab1");
		productSkus.add("com.elravo.mycountry2020.dollar5ruby");
		productSkus.add("com.elravo.mycountry2020.dollar6ruby");
		productSkus.add("com.elravo.mycountry2020.dollar7ruby");
		productSkus.add("com.elravo.mycountry2020.dollar8ruby");
		productSkus.add("com.elravo.mycountry2020.dollar9ruby");
		productSkus.add("com.elravo.mycountry2020.item0ruby");
		productSkus.add("com.elravo.mycountry2020.item1ruby");
		productSkus.add("com.elravo.mycountry2020.item2ruby");
		productSkus.add("com.elravo.mycountry2020.item3ruby");
		productSkus.add("com.elravo.mycountry2020.item4ruby");
		productSkus.add("com.elravo.mycountry2020.dollar5rubyab2");
		productSkus.add("com.elravo.mycountry2020.item0rubyab2");
		productSkus.add("com.elravo.mycountry2020.dollar5rubyab1");
		productSkus.add("com.elravo.mycountry2020.item0rubyab1");
		productSkus.add("com.elravo.mycountry2020.dollar5saph");
		productSkus.add("com.elravo.mycountry2020.dollar6saph");
		productSkus.add("com.elravo.mycountry2020.dollar7saph");
		productSkus.add("com.elravo.mycountry2020.dollar8saph");
		productSkus.add("com.elravo.mycountry2020.dollar9saph");
		productSkus.add("com.elravo.mycountry2020.item0saph");
		productSkus.add("com.elravo.mycountry2020.item1saph");
		productSkus.add("com.elravo.mycountry2020.item2saph");
		productSkus.add("com.elravo.mycountry2020.item3saph");
		productSkus.add("com.elravo.mycountry2020.item4saph");
		productSkus.add("com.elravo.mycountry2020.dollar9saphab2");
		productSkus.add("com.elravo.mycountry2020.item4saphab2");
		productSkus.add("com.elravo.mycountry2020.dollar9saphab1");
		productSkus.add("com.elravo.mycountry2020.item4saphab1");
		productSkus.add("com.elravo.mycountry2020.dollar5mult");
		productSkus.add("com.elravo.mycountry2020.dollar6mult");
		productSkus.add("com.elravo.mycountry2020.dollar7mult");
		productSkus.add("com.elravo.mycountry2020.dollar8mult");
		productSkus.add("com.elravo.mycountry2020.dollar9mult");
		productSkus.add("com.elravo.mycountry2020.item0mult");
		productSkus.add("com.elravo.mycountry2020.item1mult");
		productSkus.add("com.elravo.mycountry2020.item2mult");
		productSkus.add("com.elravo.mycountry2020.item3mult");
		productSkus.add("com.elravo.mycountry2020.item4mult");
		productSkus.add("com.elravo.mycountry2020.dollar9multab2");
		productSkus.add("com.elravo.mycountry2020.item4multab2");
		productSkus.add("com.elravo.mycountry2020.dollar9multab1");
		productSkus.add("com.elravo.mycountry2020.item4multab1");
		productSkus.add("com.elravo.mycountry2020.dollar5dble");
		productSkus.add("com.elravo.mycountry2020.dollar6dble");
		productSkus.add("com.elravo.mycountry2020.dollar7dble");
		productSkus.add("com.elravo.mycountry2020.dollar8dble");
		productSkus.add("com.elravo.mycountry2020.dollar9dble");
		productSkus.add("com.elravo.mycountry2020.item0dble");
		productSkus.add("com.elravo.mycountry2020.item1dble");
		productSkus.add("com.elravo.mycountry2020.item2dble");
		productSkus.add("com.elravo.mycountry2020.item3dble");
		productSkus.add("com.elravo.mycountry2020.item4dble");
		productSkus.add("com.elravo.mycountry2020.dollar9dbleab2");
		productSkus.add("com.elravo.mycountry2020.item4dbleab2");
		productSkus.add("com.elravo.mycountry2020.dollar9dbleab1");
		productSkus.add("com.elravo.mycountry2020.item4dbleab1");
		productSkus.add("com.elravo.mycountry2020.starterpack0");
		productSkus.add("com.elravo.mycountry2020.starterpack1");
		productSkus.add("com.elravo.mycountry2020.starterpack2");
		PurchasingService.getProductData(productSkus);
		OnResume();
	}

	/**
	 * An interrupted sleep is ignored and still counts as one poll. After 101 polls the read goes
	 * ahead even if saved is still false.
	 */
	public static String GetDevPL(String theReqID)
	{
		int counter = 0;
		// Wait (about one second at most) for a pending SaveDevPL to finish
		while (!saved)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (Exception ex)
			{
			}
			counter++;
			if (counter > 100)
				break;
		}

		IntLog.d("AmazonPay", "Loading req id: " + theReqID);
		// Returned when no payload is stored for this request id. A failed read returns a
		// different fixed string, ending in "waschest", so the two cases can be told apart
		// downstream.
		final String defPL = "0;0;0;0;0;0;0;0;nochest";
		String aResult = defPL;
		try
		{
		    SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCAmazonPurch", Context.MODE_PRIVATE);
			aResult = prefs.getString(theReqID, aResult);
			if (aResult == defPL)
				IntLog.d("AmazonPay", "Default payload");
		}
		catch (Exception ex)
		{
			IntLog.d("AmazonPay", "Failed to load dev pl: " + ex.toString());
			aResult = "0;0;0;0;0;0;0;0;waschest";
		}
		return aResult;
	}

	/**
	 * commit writes synchronously, so saved only turns true once the value is persisted. It also
	 * turns true after a failed write, so a waiting GetDevPL never waits because of an error.
	 */
	public static void SaveDevPL(String theReqID, String theDevPL)
	{
		saved = false;
		IntLog.d("AmazonPay", "Saving req id: " + theReqID + "  devpl: " + theDevPL);
		try
		{
		 SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MCAmazonPurch", Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = prefs.edit();
		 editor.putString(theReqID, theDevPL);
		 editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("AmazonPay", "Failed to save dev pl: " + ex.toString());
		}
		IntLog.d("AmazonPay", "Saved");
		saved = true;
	}

	/**
	 * The request id returned by purchase becomes the preferences key that onPurchaseResponse
	 * later looks up. The payload is therefore saved only after the purchase call returns.
	 */
	public static void BillingRequest(String theSKU, String theDevPL)
	{
		String aServerSKU = theSKU;
		IntLog.d("AmazonPay", "Paying for: " + theSKU + " with server: " + aServerSKU);
		String aReqID = PurchasingService.purchase(aServerSKU.equals("") ? theSKU : aServerSKU).toString();
		SaveDevPL(aReqID, theDevPL);
	}

}
