/*
 * Saves the choice as the text "true" or "false" under RESTRICT_DATA_SEND_KEY. The key is
 * package-visible so other classes in the package can read it.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.utils.StreamUtils;

/**
 * setRestrictDataSend [restricted]: keeps the player's choice to restrict the data sent in the
 * overlay's storage.
 */
public final class SetRestrictDataSendCommand extends JsCommand {

	static final String RESTRICT_DATA_SEND_KEY = "restrictDataSend";

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		StreamUtils.putFlag(getContext(), RESTRICT_DATA_SEND_KEY, getBoolean(0) ? "true" : "false");
	}
}
