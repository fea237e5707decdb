/* Stand-in for the Twitter SDK: a request's callback; as a retrofit.Callback it serves the Retrofit service interfaces. */
package com.twitter.sdk.android.core;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {
	public abstract void success(Result<T> result);

	public abstract void failure(TwitterException exception);

	@Override
	public final void success(T t, Response response) {
		success(new Result<T>(t, response));
	}

	@Override
	public final void failure(RetrofitError error) {
		String body = null;
		try {
			if (error.getResponse() != null && error.getResponse().getBody() != null)
				body = new String(((retrofit.mime.TypedByteArray) error.getResponse().getBody()).getBytes(), "UTF-8");
		} catch (Exception ignored) {
		}
		// The library passes a TwitterApiException that wraps the RetrofitError; here the
		// exception carries only a message, with the response body as UTF-8 text.
		failure(new TwitterException(error.getMessage() + (body != null ? " " + body : "")));
	}
}
