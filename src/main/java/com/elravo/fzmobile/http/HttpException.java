/*
 * Exception for a non-2xx answer; its message is "Http error" plus the code, and it keeps the
 * response but exposes only the code.
 */
package com.elravo.fzmobile.http;

/**
 * A request was answered with a non-2xx HTTP code.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final HttpResponse response;

	public HttpException(HttpResponse response) {
		super("Http error " + response.code);
		this.response = response;
	}

	public int getCode() {
		return response.code;
	}
}
