/*
 * A plain data holder with public mutable fields and no behaviour; the code that reads a body
 * fills it and hands it on.
 */
package com.elravo.fzmobile.net;

import java.io.InputStream;

/**
 * Open body of a successful GET: the stream, its mime type (without parameters) and its length
 * (-1 when unknown). The caller closes the stream.
 */
public class HttpResult {
	public InputStream stream;
	public String mimeType;
	public int contentLength;
}
