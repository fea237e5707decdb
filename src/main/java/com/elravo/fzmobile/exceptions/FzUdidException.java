/*
 * A subtype of UdidException, so a catch of UdidException also catches this case.
 */
package com.elravo.fzmobile.exceptions;

/**
 * The fzudid is not known yet (FzUDIDManager is not initialized).
 */
public class FzUdidException extends UdidException {
	private static final long serialVersionUID = 1L;

	public FzUdidException(String message) {
		super(message);
	}
}
