/*
 * A checked exception that carries an integer code next to its message, which callers read with
 * getCode to report the failure.
 */
package com.elravo.fzmobile.exceptions;

/**
 * Error of the overlay's server API, with the error code reported to the page
 * (see Constants.ERROR_CODE_*).
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
