package com.elravo.fzmobile.fzview;

import org.json.JSONObject;

/**
 * getRemoteConfig [callback]: the data the server gave at login (null before a successful
 * login).
 */
public final class GetRemoteConfigCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		JSONObject state = getController2().getInitState();
		callbackObject(state == null ? null : state.optJSONObject("data"), 0);
	}
}
