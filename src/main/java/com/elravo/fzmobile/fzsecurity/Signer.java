/*
 * Builds the signing text and hashes it in one pass. The caller's list is copied before sorting,
 * so its own order is left unchanged.
 */
package com.elravo.fzmobile.fzsecurity;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Signs request parameters with the consumer secret: the hex MD5 of the parameters sorted by
 * name, written as name=value one after another, followed by the secret. The server checks the
 * "sig" parameter the same way.
 */
public class Signer {

	/**
	 * @return the signature, or "null" when it can't be made (no secret)
	 */
	public String sign(List<SignatureParam> params, String consumerSecret) throws NoSuchAlgorithmException {
		if (consumerSecret == null || consumerSecret.length() == 0) {
			return "null";
		}
		List<SignatureParam> sorted = new ArrayList<SignatureParam>(params);
		Collections.sort(sorted, new Comparator<SignatureParam>() {
			@Override
			public int compare(SignatureParam lhs, SignatureParam rhs) {
				// Uses case-sensitive UTF-16 order, so "B" sorts before "a". Equal names keep
				// their input order because Collections.sort is stable.
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		StringBuilder text = new StringBuilder();
		for (SignatureParam param : sorted) {
			// A null value counts as empty; for example, a=1, b=null and secret s give the text
			// "a=1b=s".
			text.append(param.getName()).append('=').append(param.getValue() == null ? "" : param.getValue());
		}
		text.append(consumerSecret);
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
		StringBuilder result = new StringBuilder();
		for (byte b : digest) {
			// & 0xff turns each signed byte into 0..255, so the 16 digest bytes print as exactly
			// 32 lowercase hex digits.
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
}
