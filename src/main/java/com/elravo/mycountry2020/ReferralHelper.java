/*
 * Fans game events out to several analytics and attribution libraries (Google Analytics,
 * AppsFlyer, Flurry, Answers, Firebase) and to MelneNorStat and GIC20, all through static methods
 * the game calls once per event. Most methods wrap each backend call in its own try, so one
 * failing library does not stop the reports after it. OnInitialize does the library setup:
 * MelneNorStat init, AppsFlyer startTracking, Flurry init and the Firebase instance. The two
 * Google Analytics trackers are created on first use by getGATracker and cached in a static map.
 * Flags kept through LocalSettings make OnNewReg and OnFirstPurchase fire only while the flag is
 * still 0, and purchases and screen changes carry the heaviest parsing and reporting.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.elravo.gistat2.MelneNorStat;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryInstallReceiver;
import com.elravo.gic2.GIC20;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReferralHelper {
	static private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Reached from OnPurchaseEvent and PurchaseSucceed only while FIRST_PURCHASE is 0. It reports
	 * to the mFB wrapper, AppsFlyer ("first_buy") and both GA trackers. Only the APP_SDK_TRACKER
	 * hit also carries the player level as custom metric 1.
	 */
	public static void OnFirstPurchase() {
		try { SDLActivity.mSingleton.mFB.Log("mobile_paying_user"); } catch (Exception e) {}
		IntLog.d("REFERRAL", "OnFirstPurchase");
		// The AppsFlyer customer id is set to the current GUID right before each trackEvent, so
		// the event goes out under that id.
		try { AppsFlyerLib.getInstance().setCustomerUserId(SDLActivity.mSingleton.getGUID());
		AppsFlyerLib.getInstance().trackEvent(SDLActivity.mSingleton.getApplicationContext(), "first_buy", null); } catch (Exception e) {}
		try { getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("payments")
			    .setAction("firstpurchase")
			    .setLabel("done")
			    .build()); } catch (Exception e) {}
		getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("payments")
			    .setAction("firstpurchase")
			    .setLabel("done")
			    .setCustomMetric(1, SDLMain.getPlayerLevel())
			    .build());
	}
	
	public static void OnAdsShow() {
		IntLog.d("REFERRAL", "OnAdsShow");
		try { getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("Admob")
			    .setAction("shows")
			    .setLabel("Ads")
			    .build());; } catch (Exception e) {}
	}
	
	public static void TutorialStep(int step) {
		try {
			// Step 1 reports two steps to MelneNorStat, -1 first and then 1; any other step
			// reports only itself.
			if (step == 1)
				MelneNorStat.onTutorialCompleted(-1);
            MelneNorStat.onTutorialCompleted(step);
            IntLog.d("REFERRAL", "MelneNorStat.tutorialStep");
        } catch (Exception e) {}
	}
	
	public static void OnPause(SDLActivity activity) {
		GIC20.OnPause(activity);
	}
	
	public static void OnResume(SDLActivity activity) {
		GIC20.OnResume(activity);
		IntLog.d("REFERRAL", "OnResume");
	}
	
	public static void OnNewReg() {
		IntLog.d("REFERRAL", "OnNewReg");
	}
	
	public static void OnUpdateReg() {
		IntLog.d("REFERRAL", "OnUpdateReg");
	}
	
	/**
	 * Only APP_TRACKER gets a new session here; APP_SDK_TRACKER starts its session in ReportScreen
	 * on "GameStart". The Flurry session opened here is closed by OnSessionEnd.
	 */
	public static void OnSessionStart(SDLActivity activity) {
		IntLog.d("REFERRAL", "OnSessionStart");
		try { getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.AppViewBuilder().setNewSession().build()); } catch (Exception e) {}
		try {FlurryAgent.onStartSession(activity); } catch (Exception e) {}
	}
	
	public static void OnSessionEnd(SDLActivity activity) {
		IntLog.d("REFERRAL", "OnSessionEnd");
		try { FlurryAgent.onEndSession(activity); } catch (Exception e) {}
	}
	
	public static void OnPayment(String public_key, int sum, String currency) {
	}
	
	public static boolean OnBack() {
		IntLog.d("REFERRAL", "OnBack");
		return false;
	}
	
	public static void OnInstallReferrer(Context context, Intent received_intent) {
		IntLog.d("REFERRAL", "OnInstallReferrer");
		// The same referrer intent goes to three install receivers, each in its own try, so a
		// throw in one still lets the others and the inst_ref store run.
		try { new FlurryInstallReceiver().onReceive(context, received_intent); } catch (Exception e) { IntLog.d("REFERRAL", "GOOGLE CRASHED: " + e); }
		try { new CampaignTrackingReceiver().onReceive(context, received_intent); } catch (Exception e) { IntLog.d("REFERRAL", "GA CRASHED: " + e); }
		try { new SingleInstallBroadcastReceiver().onReceive(context, received_intent); } catch (Exception e) { }
		// kept for GIC20's provider, which reads it as "inst_ref"
		SDLMain.SetSettingContext_String("inst_ref", "", received_intent.getStringExtra("referrer"), context, false);
		// Runs after the store above, so inst_ref already holds this intent's "referrer" extra.
		GIC20.OnDeviceChange();
	}
	
	public static void OnDestroy(SDLActivity activity) {
		IntLog.d("REFERRAL", "OnDestroy");
	}
	
	public static void Registered(String what) {
		IntLog.d("REFERRAL", "Registered with: " + what);
		// The string is turned into a parameter map by SDLActivity.GetMapFromURL and logged to
		// Flurry as "register"; Updated does the same as "update".
		try { FlurryAgent.logEvent("register", SDLActivity.GetMapFromURL(what)); } catch (Exception e) {}
	}
	
	public static void Updated(String what) {
		IntLog.d("REFERRAL", "Updated with: " + what);
		try { FlurryAgent.logEvent("update", SDLActivity.GetMapFromURL(what)); } catch (Exception e) {}
	}
	
	public static void OnLoginFacebook() {
		IntLog.d("REFERRAL", "OnLoginFacebook");
		try { MelneNorStat.onSocialNetworkConnect(MelneNorStat.SN_FACEBOOK); } catch (Exception e) {}
	}
	
	public static void OnLoginTwitter() {
		IntLog.d("REFERRAL", "OnLoginTwitter");
		try { MelneNorStat.onSocialNetworkConnect(MelneNorStat.SN_TWITTER); } catch (Exception e) {}
	}
	
	/**
	 * The long level is cast to int for MelneNorStat and the APP_TRACKER label. For level 12,
	 * APP_TRACKER gets label "12", APP_SDK_TRACKER gets value 12, and Answers gets level name
	 * "level12".
	 */
	public static void OnLevelUp(SDLActivity activity, long level) {
		IntLog.d("REFERRAL", "OnLevelUp");
		try {
			HashMap<String, Integer> balances = new HashMap<String, Integer>();
			balances.put("Game Dollars", mCurrentDollars);
			balances.put("CountryBucks", mCurrentCB);
	        MelneNorStat.onLevelUp((int) level);
            IntLog.d("REFERRAL", "MelneNorStat.onLevelUp");
        } catch (Exception e) {}
		try {
			getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
				    .setCategory("gameplay")
				    .setAction("levelup")
				    .setLabel(Integer.valueOf((int)level).toString())
				    .build());
			getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.EventBuilder()
				    .setCategory("gameplay")
				    .setAction("levelup")
				    .setValue(level)
				    .build());
		} catch (Exception e) {}
		try {
			Answers.getInstance().logLevelEnd(new LevelEndEvent().putLevelName("level" + level).putSuccess(true));
		} catch (Exception e) {}
	}
	
	public static void OnPostFacebook() {
		IntLog.d("REFERRAL", "OnPostFacebook");
		try { MelneNorStat.onSocialNetworkPost(MelneNorStat.SN_FACEBOOK, "reason"); } catch (Exception e) {}
		try { Answers.getInstance().logShare(new ShareEvent().putMethod("Facebook")); } catch (Exception e) {}
	}
	
	public static void OnPostTwitter() {
		IntLog.d("REFERRAL", "OnPostTwitter");
		try { MelneNorStat.onSocialNetworkPost(MelneNorStat.SN_TWITTER, "reason"); } catch (Exception e) {}
		try { Answers.getInstance().logShare(new ShareEvent().putMethod("Twitter")); } catch (Exception e) {}
	}
	
	/**
	 * Reports completion to the mFB wrapper, both GA trackers, MelneNorStat, AppsFlyer
	 * ("tutorial") and Answers. Each call sits in its own try, so all of them are attempted.
	 */
	public static void OnTutorialCompleted() {
		IntLog.d("REFERRAL", "OnTutorialCompleted");
		try { SDLActivity.mSingleton.mFB.event_TutorialComplete(); } catch (Exception e) { }
		try { getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("gameplay")
			    .setAction("tutorial")
			    .setLabel("completed")
			    .build()); } catch (Exception e) {}
		try { getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("gameplay")
			    .setAction("tutorial")
			    .setLabel("completed")
			    .build()); } catch (Exception e) {}
		try {
			// Tutorial completion is reported to MelneNorStat as step -2.
			MelneNorStat.onTutorialCompleted(-2);
            IntLog.d("REFERRAL", "MelneNorStat.onTutorialCompleted");
        } catch (Exception e) {}
		try { AppsFlyerLib.getInstance().setCustomerUserId(SDLActivity.mSingleton.getGUID());
		AppsFlyerLib.getInstance().trackEvent(SDLActivity.mSingleton.getApplicationContext(), "tutorial", null); } catch (Exception e) {}
		try { Answers.getInstance().logCustom(new CustomEvent("Tutorial Completed")); } catch (Exception e) {}
	}
	
	public static void OnInitialize(SDLActivity activity) {
		IntLog.d("REFERRAL", "OnInitialize");
        
		Intent passedIntent = (activity).getIntent();
        Uri data = passedIntent.getData();
        
        // Runs only when the launch intent carries a data URI. Its campaign parameters are sent to
        // both trackers as an app view.
        if (passedIntent.getData() != null) {
			getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.AppViewBuilder()
		    .setCampaignParamsFromUrl(data.toString())
		    .build());
			getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.AppViewBuilder()
    		    .setCampaignParamsFromUrl(data.toString())
    		    .build());
		}
        
        // On the first run the flag is 0, so OnNewReg runs and the flag becomes 1. Every later run
        // takes the OnUpdateReg branch.
        if (LocalSettings.GetSetting("ALREADY_PLAYING", 0) == 0) {
			OnNewReg();
			LocalSettings.SetSetting("ALREADY_PLAYING", 1);
		} else {
			OnUpdateReg();
		}
		
		try { 
			SDLActivity.mSingleton.getGUID();
			// The MelneNorStat user id is left empty
			MelneNorStat.setUserUDID("");
			try {
				// A missing stored level reads as 0 and is not passed to MelneNorStat.
				int k = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).getInt("MC_level", 0);
				if (k > 0)
					MelneNorStat.setCurrentLevel(k);
			} catch (Exception e) {}
            // The user ID and the stored level are handed to MelneNorStat before init runs.
            MelneNorStat.init(activity, ReferalIds.ID_MELNENOR_APPID, ReferalIds.ID_MELNENOR_SECRET);
            IntLog.d("REFERRAL", "MelneNorStat.init: " + MelneNorStat.getOpenUDID());
        } catch (Exception e) {}
		
		try {
			// AppsFlyer is started with the application and the GUID. USD is set as its currency,
			// matching the "USD" af_currency that PurchaseSucceed sends.
			AppsFlyerLib.getInstance().startTracking(activity.getApplication(), ReferalIds.ID_APPSFLY);
			AppsFlyerLib.getInstance().setCustomerUserId(SDLActivity.mSingleton.getGUID());
			AppsFlyerLib.getInstance().setCurrencyCode("USD");
		} catch (Exception e) {}
		// Runs on its own thread, so initialization goes on without waiting for the advertising
		// id.
		GetGAAdvID();
		try { 
			// Flurry logging is switched off before init.
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.init(activity, ReferalIds.ID_FLURRY);
		} catch (Exception e) {}
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}
	
	/**
	 * Only gates OnFirstPurchase on FIRST_PURCHASE. PurchaseSucceed checks the same flag, so
	 * whichever of the two runs first sends the first-purchase report, and the other skips it.
	 */
	public static void OnPurchaseEvent(String signed_data, String signature, String price, String currency, int sum) {
		IntLog.d("REFERRAL", "OnPurchaseEvent");
		if (LocalSettings.GetSetting("FIRST_PURCHASE", 0) == 0) {
			OnFirstPurchase();
			LocalSettings.SetSetting("FIRST_PURCHASE", 1);
		}
	}
	
	public static void OnPurchaseEventNotValidated(String signed_data, String signature, String price, String currency, int sum) {
		// Forwards to GIC20 with the arguments reordered: signed_data, currency, sum, price,
		// signature.
		GIC20.OnPurchaseEvent(signed_data, currency, sum, price, signature);
	}
	
	/**
	 * Balances put into a map by OnLevelUp; this class only reads them.
	 */
	public static int mCurrentDollars = 0;
	public static int mCurrentCB = 0;
	
	/**
	 * Reports one completed purchase from the extra map and its signature. The first block feeds
	 * mFB, AppsFlyer and Answers, the next Flurry, and the third GA and MelneNorStat. After all
	 * three, the FIRST_PURCHASE gate runs no matter which of them threw.
	 */
	public static void PurchaseSucceed(Map<String, String> extra, String signature) {
		try {			
			String lastSKU = "";
			String purchaseAmount = "";
			// In this pass purchaseAmount takes whichever of "cents" or "amount" comes last in the
			// map's iteration order, and lastSKU takes "sku".
			for (Map.Entry<String, String> entry : extra.entrySet()) {
				IntLog.d(FBInterface.TAG, "Additional params: " + entry.getKey() + " = " + entry.getValue());
				if (entry.getKey().toString().equals("cents")) {
					purchaseAmount = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("amount")) {
					purchaseAmount = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("offer")) {
				}
				if (entry.getKey().toString().equals("type")) {
					entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("sku")) {
					lastSKU = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("code")) {
					entry.getValue().toString();
				}
			}
            // This sits inside the outer try, so a throw here skips the AppsFlyer and Answers
            // reports. Flurry, GA and MelneNorStat below still run.
            SDLActivity.mSingleton.mFB.event_Purchase(extra, signature);
        	try {
    			AppsFlyerLib.getInstance().setCustomerUserId(SDLActivity.mSingleton.getGUID());
    			Map<String, Object> eventValue = new HashMap<String, Object>();
                // The amount is in cents and is divided by 100.0, so "499" gives revenue 4.99. If
                // the amount is non-numeric or empty, parseInt throws and this try skips the
                // AppsFlyer event.
                eventValue.put("af_revenue", Integer.parseInt(purchaseAmount) / 100.0);
    			eventValue.put("af_currency","USD");
    			AppsFlyerLib.getInstance().trackEvent(SDLActivity.mSingleton.getApplicationContext(), "af_purchase", eventValue);
    		} catch (Exception e) {}
        	try {
        		Answers.getInstance().logPurchase(new PurchaseEvent()
        			.putItemPrice(BigDecimal.valueOf(Integer.parseInt(purchaseAmount) / 100.0))
        			.putCurrency(Currency.getInstance("USD"))
            		.putItemId(lastSKU)
            		.putSuccess(true));
        	} catch (Exception e) {}
		} catch (Exception e) { IntLog.d(FBInterface.TAG, "Exception: " + e.toString()); }
		try {
			// Flurry gets the raw extra map unchanged as the "money" event parameters.
			FlurryAgent.logEvent("money", extra);
		} catch (Exception e) {}
		try {
			IntLog.d("AST", "Reporting to GA");
			int cents = 0;
			String centscent = "";
			boolean offer = false;
			String offertype = "";
			String centssku = "";
			// A second pass over the same map. Unlike the first, it takes the first non-zero
			// amount, and it records whether "offer" is present along with the offer "type".
			for (Map.Entry<String, String> entry : extra.entrySet()) {
				IntLog.d("AST", "Additional params: " + entry.getKey() + " = " + entry.getValue());
				// The first non-zero of "cents" and "amount" is used
				if (entry.getKey().toString().equals("cents") && (centscent.equals("0") || centscent.equals(""))) {
					centscent = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("amount") && (centscent.equals("0") || centscent.equals(""))) {
					centscent = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("offer")) {
					offer = true;
				}
				if (entry.getKey().toString().equals("type")) {
					offertype = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("sku")) {
					centssku = entry.getValue().toString();
				}
				if (entry.getKey().toString().equals("code")) {
					entry.getValue().toString();
				}
			}
			// A missing or non-numeric amount leaves cents at 0, so GA and MelneNorStat still get
			// a transaction, with price 0.
			try { cents = Integer.parseInt(centscent); } catch (Exception e) {}
			IntLog.d("AST", "Got cents: " + cents);
			String storetype = "cb";
			if (offer) {
				storetype = "offer_" + offertype;
				// Runs only when an "offer" key is present. A missing or non-numeric "type" throws
				// here, and the outer catch then skips every GA and MelneNorStat report below. Types
				// outside 0–5 keep "offer_" plus the type, e.g. "7" gives "offer_7".
				int storeoffer = Integer.parseInt(offertype);
				if (storeoffer == 0) {
					storetype = "pack";
				}
				if (storeoffer == 1) {
					storetype = "starterpack";
				}
				if (storeoffer == 2) {
					storetype = "dailydeal";
				}
				if (storeoffer == 3) {
					storetype = "gacha";
				}
				if (storeoffer == 4) {
					storetype = "cb";
				}
				if (storeoffer == 5) {
					storetype = "dollars";
				}
			} else {
				// Only a sku that contains "dollar" after its first character switches to
				// "dollars". "pack_dollar" gives index 5 and "dollars"; "dollar_pack" gives 0 and
				// keeps "cb".
				if (centssku.indexOf("dollar") > 0)
					storetype = "dollars";
			}
			// The transaction and item hits share the signature as their transaction id, which is
			// how GA ties the item to the transaction.
			getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.TransactionBuilder()
				    .setTransactionId(signature)
				    .setAffiliation("In-App")
				    .setRevenue(cents / 100.0)
				    .setTax(0)
				    .setShipping(0)
				    .setCurrencyCode("USD")
				    .build());
			getGATracker(TrackerName.APP_TRACKER).send(new HitBuilders.ItemBuilder()
				    .setTransactionId(signature)
				    .setName(storetype)
				    .setSku(centssku)
				    .setCategory("")
				    .setPrice(cents / 100.0)
				    .setQuantity(1L)
				    .setCurrencyCode("USD")
				    .build());
			
	    	// For cents 499 this gives 4.99f, and MelneNorStat receives it with the sku and "USD".
	    	float priceFloat = (float)cents / 100.0f;
			try {
				MelneNorStat.onRealPayment(signature, priceFloat, centssku, "USD");
				IntLog.d("REFERRAL", "MelneNorStat.onRealPayment: " + signature + " / " + priceFloat + " / " + centssku);
	        } catch (Exception e) {}
	        
			// Same pair as sent to APP_TRACKER, with the player level added as custom metric 1.
			getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.TransactionBuilder()
				    .setTransactionId(signature)
				    .setAffiliation("In-App")
				    .setRevenue(cents / 100.0)
				    .setTax(0)
				    .setShipping(0)
				    .setCustomMetric(1, SDLMain.getPlayerLevel())
				    .setCurrencyCode("USD")
				    .build());
			getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.ItemBuilder()
				    .setTransactionId(signature)
				    .setName(storetype)
				    .setSku(centssku)
				    .setCategory("")
				    .setPrice(cents / 100.0)
				    .setQuantity(1L)
				    .setCustomMetric(1, SDLMain.getPlayerLevel())
				    .setCurrencyCode("USD")
				    .build());
		} catch (Exception e) {}
		// Runs outside every try above, so the first purchase is reported even when one of the
		// earlier reports failed.
		if (LocalSettings.GetSetting("FIRST_PURCHASE", 0) == 0) {
			OnFirstPurchase();
			LocalSettings.SetSetting("FIRST_PURCHASE", 1);
		}
	}
	
	public static void ReportLoadingTime(int timex) {
		try {
			// Scaled by 1000 before sending, so 3 becomes 3000. GA timing values are in
			// milliseconds.
			timex *= 1000;
		getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.TimingBuilder()
			    .setCategory("loading")
			    .setValue(timex)
			    .setVariable("loadingscreen")
			    .setCustomMetric(1, SDLMain.getPlayerLevel())
			    .build());	
		IntLog.d("AST", "Reporting loading time: " + timex);
		} catch (Exception e) { IntLog.d("AST", "Failed Ticks: " + e); e.printStackTrace(); }
	}
	
	/**
	 * The social network the player logged in with, set by SetPlayingSocnet. ReportScreen maps it
	 * to a login method name, and the default -1 reads as "unknown".
	 */
	public static int mPlayingSocnet = -1;
	
	
	/**
	 * An empty setting means no id is stored yet. A new id is then made from Math.random, a
	 * decimal string such as "0.42…", and saved. Later calls return the saved value.
	 */
	public static String GetClientID(){
		String clientId = SDLMain.GetSetting_String("client_id", "", "");
		if (clientId.equals("")){
			clientId = "" + Math.random();
			SDLMain.SetSetting_String("client_id", "", clientId);
			IntLog.d("OURREP", "Generated new client id: " + clientId);
		}
		return clientId;
	}
	
	/**
	 * Posts a numeric code from a new thread, so the caller never waits on the network. Each call
	 * starts its own thread.
	 */
	static public void ReportOur(final int theCode){	
		Thread reportThread = new Thread(new Runnable(){
			public void run(){
				IntLog.d("OURREP", "Reporting with code: " + theCode);
				HttpClient httpClient = new DefaultHttpClient();
		        HttpPost httpPost = null;
		        httpPost = new HttpPost("https://reports.example/" + "our_log.php");
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        	                        
		        try {
		        	// The query-style command is passed through SDLMain.encrypt, then base64 via
		        	// encode64, then URL-encoded. It is sent as the single form field "a".
		        	String cmd = "guid=" + SDLActivity.mSingleton.getGUID() + "&code=" + theCode + "&client_id=" + GetClientID() + "&sanity=1";
		            String encrypted = URLEncoder.encode(SDLMain.encode64(SDLMain.encrypt(cmd, "ENCRYPTION_KEY")));
		            IntLog.d("OURREP", "Sending encoded: " + cmd);
		        	nameValuePairs.add(new BasicNameValuePair("a", encrypted));
		        } catch (Exception e2) {
		        	IntLog.d("OURREP", "Failed to send: " + e2.toString());
		        	e2.printStackTrace();
		        	// If the GUID, client id or encryption step throws, the thread ends here and
		        	// nothing is posted.
		        	return;
		        }
		        
		        try {
		            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        } catch (Exception e) {}
		        try {
		            HttpResponse response = httpClient.execute(httpPost);
		            ByteArrayOutputStream bos= new ByteArrayOutputStream();
					response.getEntity().writeTo(bos);
					byte[] body = bos.toByteArray();							
					// Each response byte becomes one char, and the text is only logged.
					String answer = new String();
					for (int i = 0; i < body.length; i++)
						answer += (char)body[i];
		            IntLog.i("OURREP", "Error sent: " + answer);
		        } catch (ClientProtocolException e) {
		        	IntLog.w("OURREP", "ClientProtocolException");
		        } catch (IOException e) {
		        	IntLog.w("OURREP", "IOException");
		        } catch (Exception e3) {
		        	IntLog.d("OURREP", "Failed to send: " + e3.toString());
		        	e3.printStackTrace();
		        }
		    }
		});
		reportThread.start();	
	}
	
	public static void ReportScreen(String screen) {
		// Codes sent through ReportOur: GameStart is 1, WelcomeScreen is 10 and GameScreen is 20.
		// GameScreen also sends the orientation event.
		if ((screen.equals("GameStart"))){
			ReportOur(1);
		}
		if ((screen.equals("WelcomeScreen"))){
			ReportOur(10);
		}
		if ((screen.equals("GameScreen"))){
			ReportOur(20);
			ReportOrientation();
		}
		try {
		if (screen.equals("GameStart")) {
			// APP_SDK_TRACKER starts a new session only on "GameStart", before that screen's own
			// view is sent.
			getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.AppViewBuilder().setNewSession().build());
			IntLog.d("AST", "New session");
		}
		} catch (Exception e) { IntLog.d("AST", "Failed Session: " + e); e.printStackTrace(); }
		IntLog.d("AST", "Reporting screen: " + screen);
		
		try { 
			Tracker tracker = getGATracker(TrackerName.APP_SDK_TRACKER);
			tracker.setScreenName(screen);
			// Values 0 to 8 name the login method, and anything else, including the default -1,
			// stays "unknown". The method goes to Answers and, as custom dimension 1, on this
			// screen view.
			if (screen.equals("LoadingScreen")) {
				String use = "unknown";
				if (mPlayingSocnet == 0)
					use = "facebook";
				if (mPlayingSocnet == 1)
					use = "twitter";
				if (mPlayingSocnet == 2)
					use = "applegamecenter";
				if (mPlayingSocnet == 3)
					use = "google";
				if (mPlayingSocnet == 4)
					use = "kakao";
				if (mPlayingSocnet == 5)
					use = "kakao_guest";
				if (mPlayingSocnet == 6)
					use = "offline";
				if (mPlayingSocnet == 7)
					use = "gpgs";
				if (mPlayingSocnet == 8)
					use = "gpgs_offline";
				try { Answers.getInstance().logLogin(new LoginEvent().putMethod(use).putSuccess(true)); } catch (Exception e) {}
				IntLog.d("AST", "Setting custom playing dimension: " + use);
				tracker.send(new HitBuilders.AppViewBuilder().setCustomMetric(1, SDLMain.getPlayerLevel()).setCustomDimension(1, use).build());
			} else {
				tracker.send(new HitBuilders.AppViewBuilder().setCustomMetric(1, SDLMain.getPlayerLevel()).build());
			}
		} catch (Exception e) {	IntLog.d("AST", "Failed Screen: " + e); e.printStackTrace(); }
		// "TutorialEnd" is reported first under its own name and then again as "GameScreen". That
		// second call adds code 20, the orientation event and a GameScreen view.
		if (screen.equals("TutorialEnd"))
			ReportScreen("GameScreen");
	}
	

	static public void ReportOrientation() {
		// The label is "orientation" followed by whatever SDLMain.jni_GetPortraitMode returns.
		// Level is custom metric 1, as in the other SDK tracker hits.
		getGATracker(TrackerName.APP_SDK_TRACKER).send(new HitBuilders.EventBuilder()
			    .setCategory("orientation")
			    .setAction("current")
			    .setLabel("orientation" + SDLMain.jni_GetPortraitMode())
			    .setCustomMetric(1, SDLMain.getPlayerLevel())
			    .build());
	}
	public static void SetPlayingSocnet(int socnet) {
		IntLog.d("AST", "Playing socnet set: " + socnet);
		mPlayingSocnet = socnet;
	}
	
	/**
	 * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a new thread.
	 * The id is stored as the "adv_id" setting; any failure is only logged and leaves the setting
	 * as it was.
	 */
	public static void GetGAAdvID() {
		Thread advIdThread = new Thread(new Runnable() {
			public void run() {
				try {
					IntLog.d("REFERRAL", "Trying to get GA adv ID");
					com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(SDLActivity.mSingleton);
					String advId = idInfo.getId();
					idInfo.isLimitAdTrackingEnabled();
					IntLog.d("REFERRAL", "Got GA adv ID: " + advId);
					
					SDLMain.SetSetting_String("adv_id", "", advId);
					
				} catch (Exception e) {
					IntLog.d("REFERRAL", "Exception during getting adv ID: " + e.toString());
				}
			}
		});
		advIdThread.start();
	}
	
	/**
	 * One GA tracker per constant, each built from its own XML config in getGATracker.
	 */
	public enum TrackerName {
		APP_TRACKER,
		APP_SDK_TRACKER;
	}
	
	static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Creates the tracker the first time a name is asked for: R.xml.analytics for APP_TRACKER and
	 * R.xml.analytics_new for APP_SDK_TRACKER, with advertising id collection on. It is then
	 * cached, so later calls return the same instance.
	 */
	static public Tracker getGATracker(TrackerName id) {
		if (!mTrackers.containsKey(id)) {
			IntLog.d("AST", "Creating tracker: " + id);
			Tracker newTracker;
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(SDLActivity.mSingleton);
			newTracker = null;
			if (id == TrackerName.APP_TRACKER) {
				newTracker = analytics.newTracker(R.xml.analytics);
			}
			if (id == TrackerName.APP_SDK_TRACKER) {
				newTracker = analytics.newTracker(R.xml.analytics_new);
			}
			newTracker.enableAdvertisingIdCollection(true);
			mTrackers.put(id, newTracker);
		}
		return mTrackers.get(id);
	}
}
