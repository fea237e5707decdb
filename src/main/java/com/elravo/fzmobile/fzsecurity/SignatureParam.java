/*
 * A name and value pair from NameValue, typed so that Signer accepts only parameters meant for
 * signing.
 */
package com.elravo.fzmobile.fzsecurity;

import com.elravo.fzmobile.http.NameValue;

/**
 * One request parameter that takes part in the signature.
 */
public class SignatureParam extends NameValue {

	public SignatureParam(String name, String value) {
		super(name, value);
	}
}
