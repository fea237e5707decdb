/*
 * Collects the player's ids from a GICProvider and sends them to MelneNorStat as one custom event,
 * skipping the send when their text equals what was last stored in its own preferences file. Init
 * must come first, because it stores the context and provider that OnDeviceChange needs. OnResume
 * and OnPause bracket a session event through the id kept in mSessionEventID, so each OnPause must
 * follow its OnResume.
 */
package com.elravo.gic2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.gistat2.MelneNorStat;
import com.elravo.gistat2.customevent.CustomEventParams;

/**
 * Reports the player's ids (install referrer, Google token, game id, social ids, AppsFlyer ids, push
 * token), the play time and unvalidated purchases to the stats SDK as custom events. The ids are sent
 * again only when one of them has changed since they were last sent.
 */
public class GIC20 {
	static final String EVENT_IDS = "gic_ids";
	static final String EVENT_SESSION = "gic_session";
	static final String EVENT_PURCHASE = "gic_purchase";
	private static final String PREFS_NAME = "gic20";
	private static final String KEY_SENT_IDS = "sent_ids";

	private static Context mContext = null;
	private static GICProvider mProvider = null;
	private static int mSessionEventID = 0;

	public static synchronized void Init(Activity activity, GICProvider provider) {
		// The application context outlives the activity, so holding it statically does not keep
		// the activity alive.
		mContext = activity.getApplicationContext();
		mProvider = provider;
		OnDeviceChange();
	}

	/**
	 * Called when one of the ids may have changed; does nothing before Init and before the stats SDK runs.
	 */
	public static synchronized void OnDeviceChange() {
		if (mProvider == null || !MelneNorStat.isInitialized())
			return;
		CustomEventParams params = new CustomEventParams();
		params.putString("install_referrer", mProvider.GetInstallReferrer());
		params.putString("google_token", mProvider.GetGoogleToken());
		params.putString("game_id", mProvider.GetGameID());
		params.putString("facebook_id", mProvider.GetFacebookID());
		params.putString("appsflyer_conversion", mProvider.GetAppsFlyerConversion());
		params.putString("appsflyer_id", mProvider.GetAppsFlyerID());
		params.putString("twitter_id", mProvider.GetTwitterID());
		params.putString("push_token", mProvider.GetPushToken());
		// The text of all ids together is the change key. If only the push token goes from "" to a
		// value, the text differs and all ids are sent again.
		String ids = params.getStringParams().toString();
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Equal text means nothing has changed since the last send that was stored.
		if (ids.equals(prefs.getString(KEY_SENT_IDS, null)))
			return;
		MelneNorStat.onCustomEvent(EVENT_IDS, params);
		// The text is stored only after onCustomEvent returns, so if that call throws, the ids are
		// tried again on the next call.
		prefs.edit().putString(KEY_SENT_IDS, ids).commit();
	}

	public static synchronized void OnResume(Activity activity) {
		OnDeviceChange();
		// OnPause passes the returned id back to close this session event.
		mSessionEventID = MelneNorStat.onCustomEvent(EVENT_SESSION, true);
	}

	public static synchronized void OnPause(Activity activity) {
		MelneNorStat.endCustomEvent(EVENT_SESSION, mSessionEventID);
	}

	public static void OnPurchaseEvent(String signedData, String currency, int sum, String price, String signature) {
		CustomEventParams params = new CustomEventParams();
		params.putString("signed_data", signedData);
		params.putString("signature", signature);
		params.putString("currency", currency);
		params.putString("price", price);
		params.putInteger("sum", sum);
		MelneNorStat.onCustomEvent(EVENT_PURCHASE, params);
	}
}
