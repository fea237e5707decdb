/*
 * Collects request headers in insertion order by extending the list itself, so getHeaders returns
 * this same live object.
 */
package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

public class HttpRequestConfig extends ArrayList<HttpRequestHeader> {

	private static final long serialVersionUID = -8487150235633126500L;

	public void setHeaders(List<HttpRequestHeader> headers) {
		if (headers == null) throw new NullPointerException("headers must not be null");
		// Replaces rather than appends; a null list throws before anything is cleared.
		this.clear();
		this.addAll(headers);
	}
	
	public void addHeader(HttpRequestHeader header) {
		if (header == null) throw new NullPointerException("header must not be null");
		this.add(header);
	}
	
	List<HttpRequestHeader> getHeaders() {
		return this;
	}
	
}
