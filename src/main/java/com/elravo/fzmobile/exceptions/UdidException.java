/*
 * A checked exception with only a message; it is the base of FzUdidException.
 */
package com.elravo.fzmobile.exceptions;

/**
 * The unique device identifier can't be given.
 */
public class UdidException extends Exception {
	private static final long serialVersionUID = 1L;

	public UdidException(String message) {
		super(message);
	}
}
