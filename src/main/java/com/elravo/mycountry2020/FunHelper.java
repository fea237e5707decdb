/*
 * Bridges the game and the FzView overlay. The constructor gathers the version, GUID and level and
 * wraps them in a provider; PushView attaches and starts the view on the UI thread. The setters
 * forward later changes both to fields the provider reads and to the view's controller. The
 * activity must forward its lifecycle, key and result calls. As observer, it decides whether
 * overlay notifications are shown, and it answers the page's requests.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.content.Intent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;
import com.elravo.fzmobile.fzview.FzNotification.NotificationEvent;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.GameValuesProviderBase;

import java.util.List;

import org.json.JSONArray;

/**
 * The game's side of the in-game web overlay: owns the FzView, hands it the game's values and
 * passes on what the game tells it.
 */
public class FunHelper implements FzObserver {

	/** Keys of the game at the overlay's server (kept out of the sources, as the other keys). */
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Static, so it is shared by all instances; SetAppActive writes it and onNotification reads
	 * it.
	 */
	private static volatile boolean appActive = false;

	private final SDLActivity activity;
	private final FzView fzView;
	private final GameValuesProvider provider;
	private final String gameVersion;
	/**
	 * Volatile because the setters and the provider or observer callbacks may run on different
	 * threads.
	 */
	private volatile String supportId;
	private volatile int level;
	private volatile boolean notificationEnabled = true;
	/**
	 * Set on the UI thread by PushView's runnable; until that has run, ShowFunzay returns false
	 * and ShowSupport does nothing.
	 */
	private boolean initialized = false;

	public FunHelper(SDLActivity activity) {
		this.activity = activity;
		String version = null;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			IntLog.d("fun", "No version: " + e);
		}
		// A missing version name or a failed lookup becomes an empty string, so the provider never
		// returns null for it.
		gameVersion = version != null ? version : "";
		// the GUID and level of the last run, until the game sets them
		supportId = SDLMain.GetSetting_String("MC_GAME_GUID", "", "");
		// The level is 0 when nothing has been stored.
		level = activity.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).getInt("MC_level", 0);
		// The getters read the fields on each call, so values set later through SetSupportID and
		// SetLevel reach the overlay without a new provider.
		provider = new GameValuesProviderBase() {
			@Override
			public String getConsumerKey() {
				return CONSUMER_KEY;
			}

			@Override
			public String getConsumerSecret() {
				return CONSUMER_SECRET;
			}

			@Override
			public String getSupportId() {
				return supportId;
			}

			@Override
			public String getGameVersion() {
				return gameVersion;
			}

			@Override
			public String getPlayerLevel() {
				return String.valueOf(level);
			}
		};
		// Created here, but shown only after PushView adds it to the content.
		fzView = new FzView(activity);
	}

	/**
	 * Puts the overlay over the game's surface and starts it (called from the game thread).
	 */
	public void PushView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The parent check keeps a second PushView from adding the view twice; the
				// observer is still added and init called again on every call.
				if (fzView.getParent() == null) {
					activity.addContentView(fzView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				fzView.addObserver(FunHelper.this);
				initialized = fzView.init(provider);
			}
		});
	}

	public static void SetAppActive(boolean active) {
		appActive = active;
	}

	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		fzView.onActivityResult(requestCode, resultCode, data);
	}

	public void OnPause() {
		fzView.onPause();
	}

	public void OnResume() {
		fzView.onResume();
	}

	public boolean OnKeyDown(int keyCode, KeyEvent event) {
		return fzView.onKeyDown(keyCode, event);
	}

	public void OnDestroy() {
		// Only unregisters the observer; the view stays in the layout.
		fzView.removeObserver(this);
	}

	/**
	 * @return false when the overlay could not be started
	 */
	public boolean ShowFunzay() {
		if (initialized) {
			fzView.getController().showFunzay();
		}
		return initialized;
	}

	public void ShowSupport() {
		if (initialized) {
			fzView.getController().showFunzay(Constants.Location.PAGE_SUPPORT_FAQ);
		}
	}

	/**
	 * The purchases don't know the price: only the product is given.
	 */
	public void SavePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount) {
		// Unlike ShowFunzay, this reaches the controller whether or not init succeeded.
		fzView.getController().savePayment(productId, isoCurrency, price, subjectCurrency, subjectAmount);
	}

	/**
	 * @param id the game's GUID, also given to the server at login
	 */
	public void SetSupportID(String id) {
		supportId = id;
		// Setting the field keeps the provider's answer in step with the controller.
		fzView.getController().setSupportId(id);
	}

	/**
	 * Whether the overlay's notifications may be shown to the player.
	 */
	public void SetNotificationEnabled(boolean enabled) {
		// Only stored; it takes effect at the next onNotification.
		notificationEnabled = enabled;
	}

	public void SetGameEventsEnabled(boolean enabled) {
		fzView.getController().setPushesAllowed(enabled);
	}

	public void SetLevel(int level) {
		// The parameter shadows the field, hence this.level; the provider then reports the new
		// value as text.
		this.level = level;
		fzView.getController().setPlayerLevel(level);
	}

	@Override
	public void onHide() {
		IntLog.d("fun", "Overlay hidden");
	}

	@Override
	public void onShow() {
		IntLog.d("fun", "Overlay shown");
	}

	/**
	 * The page shows the notification itself once allowed; it is dismissed while the player has
	 * notifications off or the game is in the background.
	 */
	@Override
	public void onNotification(FzNotification notification) {
		if (notification != null) {
			// Both conditions are needed for SHOW, so notifications enabled while the game is in
			// the background still give DISMISS.
			notification.raiseEvent(notificationEnabled && appActive ? NotificationEvent.SHOW : NotificationEvent.DISMISS);
		}
	}

	@Override
	public void onUserReward(String message, int points) {
		IntLog.d("fun", "User reward " + points + ": " + message);
	}

	/**
	 * The game has no token for other applications: the overlay logs in itself.
	 */
	@Override
	public void onFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector connector) {
		// The connector is handed an empty token and no permissions.
		connector.connect("", null);
	}

	/**
	 * The game offers no methods to the page: every call is answered with null.
	 */
	@Override
	public void onGameCall(String method, JSONArray params, GameCallCallback callback) {
		IntLog.d("fun", "Game call " + method);
		if (callback != null) {
			// A null callback is skipped, so a call without one is only logged.
			callback.callbackResult(null);
		}
	}
}
