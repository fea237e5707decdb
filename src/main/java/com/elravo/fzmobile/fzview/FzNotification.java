/*
 * Wraps the page's notification data with a shown flag and forwards each event raised on it to the
 * callback given at creation, such as SetNotificationCommand.
 */
package com.elravo.fzmobile.fzview;

import org.json.JSONObject;

/**
 * A notification the page asks the game to show (command setNotification). The game tells the
 * page what became of it through raiseEvent.
 */
public final class FzNotification {

	public enum NotificationEvent {
		/** the game shows it */
		SHOW,
		/** the game hid it */
		HIDE,
		/** the user clicked it */
		USER_CLICK,
		/** dropped without being shown */
		DISMISS,
		/** another notification is shown at this moment */
		BUSY
	}

	/**
	 * Told of each event raised.
	 */
	public interface Callback {
		void onEvent(FzNotification notification, NotificationEvent event);
	}

	private final JSONObject data;
	private final Callback callback;
	/**
	 * volatile, so a value set by raiseEvent on one thread is seen by isShown on another.
	 */
	private volatile boolean shown = false;

	public FzNotification(JSONObject data, Callback callback) {
		this.data = data;
		this.callback = callback;
	}

	/**
	 * @return what the page sent (title, message, ...)
	 */
	public JSONObject getData() {
		return data;
	}

	public boolean isShown() {
		return shown;
	}

	public void raiseEvent(NotificationEvent event) {
		// SHOW sets the flag, BUSY leaves it as it was, and HIDE, USER_CLICK or DISMISS clear it.
		// The flag changes before the callback runs, so the callback already sees the new isShown.
		if (event == NotificationEvent.SHOW) {
			shown = true;
		} else if (event != NotificationEvent.BUSY) {
			shown = false;
		}
		if (callback != null) {
			callback.onEvent(this, event);
		}
	}
}
