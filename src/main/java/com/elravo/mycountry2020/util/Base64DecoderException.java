/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.elravo.mycountry2020.util;

// Thrown when a server answer is not valid Base64
public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
