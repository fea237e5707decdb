package com.elravo.fzmobile.fzsecurity;

/**
 * One request parameter that takes part in the signature.
 */
public class SignatureParam {

	private final String name;
	private final String value;

	public SignatureParam(String name, String value) {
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
