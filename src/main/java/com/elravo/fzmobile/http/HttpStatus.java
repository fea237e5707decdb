package com.elravo.fzmobile.http;

/**
 * Outcome of a request made by HttpManager.
 */
public enum HttpStatus {
	/** 2xx answer */
	OK,
	/** any other answer */
	HTTP_ERROR,
	/** no answer (I/O error) */
	NETWORK_ERROR,
	/** runtime error while requesting */
	UNEXPECTED_ERROR
}
