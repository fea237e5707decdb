/* Stand-in for the Fyber SDK: the answer to a virtual currency request. */
package com.fyber.requesters;

public interface VirtualCurrencyCallback {
	void onSuccess(VirtualCurrencyResponse response);

	void onError(String error);
}
