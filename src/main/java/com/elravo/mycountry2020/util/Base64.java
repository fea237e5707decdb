/*
 * Wraps the platform decoder, turning its unchecked IllegalArgumentException into the checked
 * Base64DecoderException.
 */
package com.elravo.mycountry2020.util;

// Decodes the Base64 answers of the game's servers (the counterpart of SDLMain.encode64)
public class Base64 {
	public static byte[] decode(byte[] source, int offset, int len) throws Base64DecoderException {
		try {
			// Reads len bytes from offset; for example, (buf, 4, 8) decodes buf[4] to buf[11].
			return android.util.Base64.decode(source, offset, len, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
