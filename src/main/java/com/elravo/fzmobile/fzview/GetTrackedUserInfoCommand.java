/*
 * Collects the player's stored support values and the fzudid into one object for the callback.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.exceptions.FzUdidException;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.elravo.fzmobile.utils.StreamUtils;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getTrackedUserInfo [callback]: {supportId, isCheater, supportExtra, fzudid} of the player.
 */
public final class GetTrackedUserInfoCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		String fzudid;
		try {
			fzudid = FzUDIDManager.getUdid();
		} catch (FzUdidException e) {
			// An unknown fzudid is not an error for the page; the field is simply left out.
			fzudid = null;
		}
		try {
			callbackObject(new JSONObject()
					.put("supportId", StreamUtils.getValue(getContext(), FzController.SUPPORT_ID_KEY, null))
					.put("isCheater", "true".equals(StreamUtils.getValue(getContext(), FzController.IS_CHEATER_KEY, "false")))
					.put("supportExtra", StreamUtils.getValue(getContext(), FzController.SUPPORT_EXTRA_KEY, null))
					.put("fzudid", fzudid), 0);
		} catch (JSONException e) {
			logWithError(Level.SEVERE, "JSON serialization error", e);
		}
	}
}
