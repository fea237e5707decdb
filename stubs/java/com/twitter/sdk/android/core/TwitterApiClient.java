/* Stand-in for the Twitter SDK: builds the Retrofit services for the REST API (https://api.twitter.com), signing
 * each request with the session's token. */
package com.twitter.sdk.android.core;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class TwitterApiClient {
	private final RestAdapter adapter;

	public TwitterApiClient(final TwitterSession session) {
		adapter = new RestAdapter.Builder().setEndpoint("https://api.twitter.com")
				.setRequestInterceptor(new RequestInterceptor() {
					public void intercept(RequestFacade request) {
						if (session != null)
							request.addHeader("Authorization", "OAuth oauth_token=\"" + session.getToken() + "\"");
					}
				}).build();
	}

	protected <T> T getService(Class<T> cls) {
		return adapter.create(cls);
	}
}
