package com.elravo.fzmobile.fzview;

import com.elravo.fzmobile.gcm.PushRegistrar;

/**
 * getGCMPushId [callback]: the push registration id of the device (empty when not registered).
 */
public final class GetGCMPushIdCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		callbackString(PushRegistrar.getRegistrationId(getContext2()), 0);
	}
}
