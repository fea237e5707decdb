/*
 * Wraps the data argument in an FzNotification whose callback is this command, hands it to
 * showNotification, and reports each later event to the page's callback.
 */
package com.elravo.fzmobile.fzview;

import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setNotification [data, callback]: asks the game to show a notification; the callback gets
 * {status: show|hide|user_click|dismiss|busy} as the game handles it.
 */
public final class SetNotificationCommand extends JsCommand implements FzNotification.Callback {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected boolean isAsync() {
		return true;
	}

	@Override
	protected void executeCommand() {
		JSONObject data = getJsonObject(0);
		if (data == null) {
			callbackError(CODE_BAD_ARGS, "Notification data must be an object", 1);
		} else {
			showNotification(new FzNotification(data, this));
		}
	}

	@Override
	public void onEvent(FzNotification notification, FzNotification.NotificationEvent event) {
		// The callback argument is optional. Without it, events are still raised but not reported.
		// With it, the callback may fire several times, for example show and then hide.
		if (getArgCount() > 1) {
			try {
				// Locale.US keeps the lowercasing the same on every device; for example,
				// USER_CLICK becomes "user_click".
				callbackObject(new JSONObject().put("status", event.name().toLowerCase(Locale.US)), 1);
			} catch (JSONException e) {
				logWithError(Level.SEVERE, "JSON serialization error", e);
			}
		}
	}
}
