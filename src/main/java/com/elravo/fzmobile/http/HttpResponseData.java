/*
 * Mutable public fields carrying a result type, text, code and stream.
 */
package com.elravo.fzmobile.http;

import java.io.InputStream;

public class HttpResponseData {

	public HttpResultType result;
	
	public String response;
	
	public int returnCode;
	
	public InputStream responseData;
	
}
