/*
 * Answers from DeviceInfo.isNetworkAvailable alone; no request to the servers is made here.
 */
package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.utils.DeviceInfo;

/**
 * isElraVoAvailable [callback]: whether the overlay's servers can be reached (the device is
 * online).
 */
public final class GetIsElraVoAvailableCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		callbackBoolean(DeviceInfo.isNetworkAvailable(getContext()), 0);
	}
}
