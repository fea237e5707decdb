/*
 * One shared instance, but each sendGetRequest starts its own thread, so requests run side by side
 * and share only mHandler. The listener's getCancelFlag is polled before each attempt and each
 * chunk. onDataReceived runs on the worker thread, while onSuccess and onFailure run on the main
 * thread.
 */
package com.elravo.mycountry2020.seventeenbullets;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs GET requests on a background thread, retrying on failure, and reports to the listener on
 * the main thread.
 */
public class RequestManager {
	public interface RequestListener {
		public void onSuccess(int code, byte[] body);

		public void onFailure();

		public void onDataReceived(ByteArrayOutputStream baos);

		public boolean getCancelFlag();
	}

	private static RequestManager sInstance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized RequestManager instance() {
		if (sInstance == null)
			sInstance = new RequestManager();
		return sInstance;
	}

	/**
	 * params, when not empty, is appended to the URL as its query. The request is tried
	 * 1 + retries times, each with timeoutMs to connect and to read.
	 */
	public void sendGetRequest(final String url, final String params, final int timeoutMs, final int retries, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String fullUrl = (params == null || params.length() == 0) ? url : url + (url.contains("?") ? "&" : "?") + params;
				// A retries value of 2 means attempts 0, 1 and 2. A negative value makes no
				// attempt and reports failure.
				for (int attempt = 0; attempt <= retries && !listener.getCancelFlag(); attempt++) {
					HttpURLConnection con = null;
					// Any exception from here on, a timeout included, just moves on to the next
					// attempt.
					try {
						con = (HttpURLConnection) new URL(fullUrl).openConnection();
						con.setConnectTimeout(timeoutMs);
						con.setReadTimeout(timeoutMs);
						final int code = con.getResponseCode();
						// Any answer other than 200, such as a 404, counts as a failed attempt.
						if (code != HttpURLConnection.HTTP_OK)
							continue;
						InputStream in = con.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							// Cancelling mid-body returns without calling onSuccess or onFailure.
							if (listener.getCancelFlag())
								return;
							baos.write(buf, 0, n);
							// Called on the worker thread with the growing buffer after each
							// chunk.
							listener.onDataReceived(baos);
						}
						in.close();
						final byte[] body = baos.toByteArray();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(code, body);
							}
						});
						return;
					} catch (Exception e) {
					} finally {
						if (con != null)
							con.disconnect();
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailure();
					}
				});
			}
		}).start();
	}
}
