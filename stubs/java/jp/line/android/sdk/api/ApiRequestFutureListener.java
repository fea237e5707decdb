/* Stand-in for the LINE SDK: told when an API request ends. */
package jp.line.android.sdk.api;

public interface ApiRequestFutureListener<T> {
	void requestComplete(ApiRequestFuture<T> future);
}
