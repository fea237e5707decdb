/*
 * Answers with the FzView host as a string and whether it equals the production host.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.Constants;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getHostInfo [callback]: {host, production} of the host the overlay works with.
 */
public final class GetHostInfoCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		try {
			String host = getFzView().getHost().toString();
			callbackObject(new JSONObject()
					.put("host", host)
					.put("production", Constants.HOST_URI_PRODUCTION.toString().equals(host)), 0);
		} catch (JSONException e) {
			// On a serialization error only a log line is written, and the page's callback is
			// never called.
			logWithError(Level.SEVERE, "JSON serialization error", e);
		}
	}
}
