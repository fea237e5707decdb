/*
 * Builds a JSON error string and defines integer error codes in two bands: 1001 to 1003 for
 * tracking-URL failures and 2001 to 2003 for URL-opening failures.
 */
package com.elravo.fzmobile.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JSResponseHelper {
	public static int TRACKING_URL_ERROR_BASE = 1000;
	/**
	 * The derived codes are computed once at class initialization, so reassigning a base later
	 * does not change them.
	 */
	public static int 		TRACKING_URL_CONNECT_EXCEPTION = TRACKING_URL_ERROR_BASE+1;
	public static int 		TRACKING_URL_OPEN_CONNECTION_EXCEPTION = TRACKING_URL_ERROR_BASE+2;
	public static int 		TRACKING_URL_REDIRECTS_EXCEEDED_EXCEPTION = TRACKING_URL_ERROR_BASE+3;
	
	public static int OPEN_URL_ERROR_CODE_BASE = 2000;
	public static int 	NO_OPEN_URL_EXCEPTION = OPEN_URL_ERROR_CODE_BASE + 1;
	public static int 	OPEN_URL_EXCEPTION = OPEN_URL_ERROR_CODE_BASE + 2;
	public static int 	OPEN_URL_ACTIVITY_NOT_FOUND_EXCEPTION = OPEN_URL_ERROR_CODE_BASE + 3;
	
	public JSResponseHelper() {
		
	}
	
	/**
	 * For example, (2003, "m", "t") gives {"error":{"code":2003,"message":"m","type":"t"}}. A null
	 * message or type is dropped because org.json's put with null removes the key. On
	 * JSONException the result stays "{}".
	 */
	public static String formResponseJson(int errorCode, String errorMessage, String errorType) {
		String retval = "{}";
		try {
			JSONObject errorJsonObject = new JSONObject();
			errorJsonObject.put("code", errorCode);
			errorJsonObject.put("message", errorMessage);
			errorJsonObject.put("type", errorType);
			JSONObject resultJsonObject = new JSONObject();
			resultJsonObject.put("error", errorJsonObject);
			retval = resultJsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retval;
	}
}
