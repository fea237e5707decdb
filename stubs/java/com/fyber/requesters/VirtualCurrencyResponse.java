/* Stand-in for the Fyber SDK: the coins earned since the last virtual currency request. */
package com.fyber.requesters;

public class VirtualCurrencyResponse {
	private final double mDeltaOfCoins;

	VirtualCurrencyResponse(double deltaOfCoins) {
		mDeltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return mDeltaOfCoins;
	}
}
