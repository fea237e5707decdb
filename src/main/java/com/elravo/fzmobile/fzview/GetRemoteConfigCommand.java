/*
 * Reads the "data" object from the controller's init state and hands it to the callback.
 */
package com.elravo.fzmobile.fzview;

import org.json.JSONObject;

/**
 * getRemoteConfig [callback]: the data the server gave at login (error CODE_NOT_READY before a
 * successful login).
 */
public final class GetRemoteConfigCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		JSONObject state = getController().getInitState();
		// optJSONObject gives null when "data" is missing or is not an object, so those cases also
		// answer CODE_NOT_READY.
		JSONObject data = state == null ? null : state.optJSONObject("data");
		if (data == null) {
			callbackError(CODE_NOT_READY, "Not logged in", 0);
		} else {
			callbackObject(data, 0);
		}
	}
}
