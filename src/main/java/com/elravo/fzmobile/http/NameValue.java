/*
 * Immutable name and value pair; neither value is checked, so either may be null.
 */
package com.elravo.fzmobile.http;

/**
 * Query parameter: name and value.
 */
public class NameValue {

	private final String name;
	private final String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
