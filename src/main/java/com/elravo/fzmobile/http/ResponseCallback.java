/*
 * Both methods receive the response, so a failure handler can read its status.
 */
package com.elravo.fzmobile.http;

/**
 * Result of an asynchronous HttpManager request.
 */
public interface ResponseCallback {

	void onSuccess(HttpResponse response);

	void onFailure(HttpResponse response);
}
