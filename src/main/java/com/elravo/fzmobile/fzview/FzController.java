package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.UdidException;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.elravo.fzmobile.fzview.observer.GICCallCallback;
import com.elravo.fzmobile.fzview.observer.ObserverSet;
import com.elravo.fzmobile.utils.StreamUtils;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of API
 * All functional features dispatched as call of JavaScript code
 */
public final class FzController {

	/**
	 * Implemented once for each GICCall that has a callback. Every bridge result reaches every
	 * observer, and each observer filters by its own token.
	 */
	interface CallbackObserver {

		/**
		 * Handles callback from native bridge
		 * @param eventToken event token, provided by sender
		 * @param data string representation of JSON object from script, sent in arguments
		 */
		void onCallbackResult(String eventToken, String data);
	}
	
	/**
	 * Used as key to set support id via storage
	 */
	public static final String SUPPORT_ID_KEY = "inGamePlayerId";
	/**
	 * Used as key to set is cheater flag via storage
	 */
	public static final String IS_CHEATER_KEY = "inPlayerCheater";
	/**
	 * Used as key to set support extra via storage
	 */
	public static final String SUPPORT_EXTRA_KEY = "supportExtra";
	/**
	 * Key to store bundle info
	 */
	public static final String BUNDLE_INFO_KEY = "currentBundle";
	/**
	 * Confirm js key
	 */
	public static final String CONFIRM_JS_KEY = "confirmationJs";
	
	private final Logger logger = Logger.getLogger("FzController");
	private final FzView fzView;
	/**
	 * Observers waiting for GICCall results
	 */
	private ObserverSet<CallbackObserver> observers;
	/**
	 * Counts GICCalls, so that two calls in the same millisecond get different tokens
	 */
	private final AtomicInteger callCount = new AtomicInteger();

	/**
	 * Creates new FzController instance
	 * @param fzView not null
	 */
	public FzController(FzView fzView) {
		observers = new ObserverSet<CallbackObserver>();
		if (fzView == null) {
			throw new NullPointerException("fzView must not be null");
		}
		this.fzView = fzView;
	}
	
	/**
	 * Sends event by name with given context
	 */
	@Deprecated
	public void launchEvent(String position, String context) {
		fzView.getWebController().sendScript(fzView.getWebController().buildNamedEvent(position, context));
	}

	/**
	 * Calls Javascript function by name and pass parameters. 
	 * @param methodName name of the called method
	 * @param arguments event data
	 * @param callback is callback for receive inbound messages with result, can be null
	 */
	public void GICCall(String methodName, Object arguments, final GICCallCallback callback) {
		// A token is built only when a result is awaited. It joins the method name, the current
		// time and the call's count. MessageFormat formats the numbers with locale grouping, so with
		// English grouping 1234567 becomes "1,234,567".
		final String expectedToken = callback != null ? MessageFormat.format("FzController.GICCall.{0}#{1}#{2}", methodName, System.currentTimeMillis(), callCount.incrementAndGet()) : null;
		if (callback != null) {
			// The observer is registered before the script is sent, so a result that arrives at
			// once still finds it.
			observers.addObserver(new CallbackObserver() {
				
				@Override
				public void onCallbackResult(String eventToken, String data) {
					if (expectedToken.equals(eventToken)) {
						callback.callbackResult(data);
						// One-shot: the observer is removed after its first matching result.
						// Results with other tokens leave it registered.
						observers.removeObserver(this);
					}
				}
			});
		}
		try {
			// With no callback the token is null, and org.json's put drops a key whose value is
			// null, so "token" is left out. A null arguments value is dropped the same way.
			JSONObject eventData = new JSONObject()
			.put("method", methodName)
			.put("arguments", arguments)
			.put("token", expectedToken);
			fzView.getWebController().sendScript(fzView.getWebController().buildEventWithData(ComponentType.NATIVE_CALL, eventData));
		} catch (JSONException e) {
			// On this path the observer added above stays registered and never receives a result.
			logger.log(Level.SEVERE, "Serialization error in GICCall", e);
		}
	}

	/**
	 * Returns unique device identifier from FzClient
	 * @return unique device identifier
	 * @throws UdidException
	 */
	public String getUDID() throws UdidException {
		return FzUDIDManager.getUdid();
	}

	/**
	 * Saves payment details and notify partner about it
	 * @param productId not null
	 */
	public void savePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount) {
		if (productId == null) {
			throw new NullPointerException("productId must not be null");
		}
		try {
			// Goes through storeConfirmation, not sendScript, and is paired with the message name
			// rpc_payment_success.
			fzView.getWebController().storeConfirmation(fzView.getWebController().buildEventWithData(
					ComponentType.NATIVE_SAVE_PAYMENT,
					new JSONObject()
						.put("productId", productId)
						.put("isoCurrency", isoCurrency)
						.put("price", price)
						.put("subjectCurrency", subjectCurrency)
						.put("subjectAmount", subjectAmount)
					), "rpc_payment_success");
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Serialization error on savePayment", e);
		}
	}

	/**
	 * Set current player cheater state.
	 * @param state cheater flag
	 */
	public void setIsCheater(boolean state) {
		try {
			fzView.getWebController().sendScript(fzView.getWebController().buildEventWithData(ComponentType.NATIVE_SET_IS_CHEATER, 
					new JSONObject().put("state", state)));
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Serialization error on setIsCheater", e);
		}
		// Persisted as the string "true" or "false", even when building the script event failed.
		StreamUtils.putFlag(fzView.getContext(), IS_CHEATER_KEY, state ? "true" : "false");
	}

	/**
	 * Reports player 's current game level to server 
	 */
	public void setPlayerLevel(int level) {
		try {
			fzView.getWebController().sendScript(fzView.getWebController().buildEventWithData(ComponentType.NATIVE_SET_PLAYER_LEVEL, 
					new JSONObject().put("level", level)));
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Serialization error on setPlayerLevel", e);
		}
	}

	/**
	 * Set enabled state to the push notification on FzClient screen.
	 * @param state TRUE if user should receive notifications
	 */
	public void setPushesAllowed(boolean state) {
		fzView.getWebController().setEventsAllowed(state);
	}
	
	/**
	 * Saves extra support data
	 * @param extra extra support data
	 */
	public void setSupportExtra(String extra) {
		StreamUtils.putValue(fzView.getContext(), SUPPORT_EXTRA_KEY, extra);
	}

	/**
	 * Saves support id locally
	 * @param id player identifier from game 
	 */
	public void setSupportId(String id) {
		StreamUtils.putValue(fzView.getContext(), SUPPORT_ID_KEY, id);
		logger.log(Level.FINE, "Set support id to " + id);
	}

	
	/**
	 * Shows FzClient screen
	 */
	public void showFunzay() {
		fzView.showFunzay();
	}

	/**
	 * Shows FzClient screen on specified page
	 */
	public void showFunzay(Constants.Location location) {
		fzView.showFunzay(location);
	}

	/**
	 * Update user GCM token in dashboard 
	 * @param token must be not null
	 */
	public void updatePushToken(String token) {
		if (token == null) {
			throw new NullPointerException("token must not be null");
		}
		try {
			// Like savePayment, this goes through storeConfirmation, paired with its own message
			// name.
			fzView.getWebController().storeConfirmation(fzView.getWebController().buildEventWithData(ComponentType.NATIVE_UPDATE_PUSH_TOKEN, 
					new JSONObject().put("token", token)), "rpc_token_update_sucess");
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Serialization error in updatePushToken", e);
		}
	}
	
	/**
	 * Invoked on native bridge call.  Calls registered callbacks 
	 * @param eventToken pass null if no callback assigned
	 * @param dataStr payload data in string representation, may be null
	 */
	void dispatchCallback(String eventToken, String dataStr) {
		// Each bridge result is offered to every waiting observer. Observers whose token does not
		// match ignore it.
		for (CallbackObserver observer: observers.getObservers()) {
			observer.onCallbackResult(eventToken, dataStr);
		}
	}
	
}
