/*
 * Turns parameter maps into query strings signed with an MD5 digest over the sorted pairs and a
 * secret key. The metric overload fills the standard parameters from MelneNorStat's keys and
 * device id and hands them to the map overload, which signs through md5. Because the map is a
 * TreeMap, the same parameters always give the same order and signature.
 */
package com.elravo.gistat2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the signed queries of the stats server. The parameters are sorted by name; the signature
 * "s" is the MD5 (hex) of "name=value" pairs joined in that order, followed by the secret key.
 */
public final class MelneNorStatRequestBuilder {
	static final String PARAM_SIGNATURE = "s";

	/**
	 * @return "?name=value&...&s=signature", to be appended to the server's "web/" path
	 */
	public static String buildSignedRequest(TreeMap<String, String> pParams, String pApplicationKey, String pSecretKey) {
		StringBuilder vSigned = new StringBuilder();
		StringBuilder vQuery = new StringBuilder("?");
		for (Map.Entry<String, String> vEntry : pParams.entrySet()) {
			// A null value is both sent and signed as the empty string.
			String vValue = vEntry.getValue() == null ? "" : vEntry.getValue();
			// The signed text uses raw names and values with no separator between pairs, while the
			// query is URL-encoded. Example: {a=1, b=2} with secret k signs "a=1b=2k" and yields
			// "?a=1&b=2&s=" plus its digest.
			vSigned.append(vEntry.getKey()).append('=').append(vValue);
			vQuery.append(encode(vEntry.getKey())).append('=').append(encode(vValue)).append('&');
		}
		vSigned.append(pSecretKey == null ? "" : pSecretKey);
		vQuery.append(PARAM_SIGNATURE).append('=').append(md5(vSigned.toString()));
		return vQuery.toString();
	}

	/**
	 * A metric request for the worker server: metric code "f", application key "id", device id "uid",
	 * time "t", level "l" and the values "v0".."vN".
	 *
	 * @return "/web/?...", to be appended to the worker server url
	 */
	public static String buildSignedRequest(String pMetric, long pTimestamp, long pLevel, String... pValues) {
		TreeMap<String, String> vParams = new TreeMap<String, String>();
		vParams.put("f", pMetric);
		vParams.put("id", MelneNorStat.getAppKey());
		vParams.put("uid", MelneNorStat.getCustomUDID());
		vParams.put("t", String.valueOf(pTimestamp));
		vParams.put("l", String.valueOf(pLevel));
		// Keys sort as strings, so with eleven or more values "v10" comes before "v2" in both the
		// query and the signed text.
		for (int i = 0; i < pValues.length; i++) {
			vParams.put("v" + i, pValues[i]);
		}
		return "/web/" + buildSignedRequest(vParams, MelneNorStat.getAppKey(), MelneNorStat.getSecretKey());
	}

	private static String encode(String pValue) {
		try {
			return URLEncoder.encode(pValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return pValue;
		}
	}

	static String md5(String pText) {
		try {
			byte[] vDigest = MessageDigest.getInstance("MD5").digest(pText.getBytes("UTF-8"));
			StringBuilder vHex = new StringBuilder();
			for (byte b : vDigest) {
				// %02x keeps leading zeros, so every digest is 32 hex characters. Any failure
				// gives the empty string instead.
				vHex.append(String.format("%02x", b & 0xff));
			}
			return vHex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
