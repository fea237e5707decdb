/* Stand-in for the Fyber SDK: the answer to a rewarded video request. */
package com.fyber.requesters;

import android.content.Intent;

public interface RequestCallback {
	void onAdAvailable(Intent intent);

	void onAdNotAvailable();

	void onRequestError(String error);
}
