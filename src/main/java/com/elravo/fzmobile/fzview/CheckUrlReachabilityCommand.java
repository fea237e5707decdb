/*
 * Takes a url and a callback, resolves the url against the FzView host and issues an asynchronous
 * GET through HttpManager, with the command itself as the response callback. onSuccess and
 * onFailure answer the callback at argument 1 with true or false.
 */
package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResponse;
import com.elravo.fzmobile.http.ResponseCallback;

import java.util.logging.Level;

/**
 * checkUrlReachability [url, callback]: whether a GET of the url (relative to the overlay host)
 * is answered with 2xx.
 */
public final class CheckUrlReachabilityCommand extends JsCommand implements ResponseCallback {

	@Override
	protected int getRequiredArgCount() {
		return 2;
	}

	@Override
	protected void executeCommand() {
		String url = getString(0);
		// TextUtils.isEmpty is also true for null, so a missing url gets the same error.
		if (TextUtils.isEmpty(url)) {
			log(Level.SEVERE, "Url is empty");
			callbackError(CODE_BAD_ARGS, "Url is empty", 1);
		} else {
			HttpManager.getInstance().getAsync(getFzView().getHost().resolve(url).toString(), this);
		}
	}

	@Override
	public void onSuccess(HttpResponse response) {
		callbackBoolean(true, 1);
	}

	@Override
	public void onFailure(HttpResponse response) {
		callbackBoolean(false, 1);
	}
}
