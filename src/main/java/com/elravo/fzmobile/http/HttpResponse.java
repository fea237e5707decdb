/*
 * Mutable result whose public fields HttpManager fills; status separates success from HTTP,
 * network and runtime errors.
 */
package com.elravo.fzmobile.http;

import java.io.InputStream;

/**
 * Answer of HttpManager. The body is read into {@code body}, or left open in {@code stream}
 * (load family).
 */
public class HttpResponse {
	public int code;
	public HttpStatus status;
	public String contentType;
	public int contentLength;
	public InputStream stream;
	public String body;
}
