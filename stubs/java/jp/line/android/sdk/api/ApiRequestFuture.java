/* Stand-in for the LINE SDK: an API request's outcome. */
package jp.line.android.sdk.api;

public class ApiRequestFuture<T> {
	private final FutureStatus status;
	private final T response;
	private final Throwable cause;

	/**
	 * Built only when already finished, so here the status is never PROCESSING.
	 */
	ApiRequestFuture(FutureStatus status, T response, Throwable cause) {
		this.status = status;
		this.response = response;
		this.cause = cause;
	}

	public FutureStatus getStatus() {
		return status;
	}

	public T getResponseObject() {
		return response;
	}

	public Throwable getCause() {
		return cause;
	}
}
