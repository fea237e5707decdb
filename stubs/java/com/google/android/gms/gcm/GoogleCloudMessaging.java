/* Stand-in for Google Play Services' GoogleCloudMessaging: registration gives a token made from the sender ids,
 * as the messaging service would hand one out; it keeps no token, so unregister has nothing to forget and does nothing. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		// Answers at once without any network call, whereas the library's register blocks and must
		// not run on the main thread.
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			throw new IOException("INVALID_SENDER");
		return "standin-token-" + context.getPackageName() + "-" + String.join(",", senderIds);
	}

	public void unregister() throws IOException {
	}
}
