/*
 * Reads the stored push registration id from PushRegistrar and answers the callback at argument 0.
 */
package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import com.elravo.fzmobile.gcm.PushRegistrar;

/**
 * getGCMPushId [callback]: the push registration id of the device (error CODE_NOT_READY when not
 * registered).
 */
public final class GetGCMPushIdCommand extends JsCommand {

	@Override
	protected int getRequiredArgCount() {
		return 1;
	}

	@Override
	protected void executeCommand() {
		String id = PushRegistrar.getRegistrationId(getContext());
		// Null and empty both mean the device is not registered, and both give CODE_NOT_READY.
		if (TextUtils.isEmpty(id)) {
			callbackError(CODE_NOT_READY, "Not registered for pushes", 0);
		} else {
			callbackString(id, 0);
		}
	}
}
