/* Stand-in for Amazon Device Messaging: a device without ADM, so nothing is ever registered. */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
	public ADM(Context context) {
	}

	public String getRegistrationId() {
		return null;
	}

	/**
	 * Empty here; Amazon's ADM starts an asynchronous registration whose ID reaches the app's
	 * message handler.
	 */
	public void startRegister() {
	}

	public void startUnregister() {
	}
}
