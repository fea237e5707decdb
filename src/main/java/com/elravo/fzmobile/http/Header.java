/*
 * Request header name and value, carried unchanged by NameValue.
 */
package com.elravo.fzmobile.http;

/**
 * HTTP request header: name and value.
 */
public class Header extends NameValue {

	public Header(String name, String value) {
		super(name, value);
	}
}
