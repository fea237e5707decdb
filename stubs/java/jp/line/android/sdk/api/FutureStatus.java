/* Stand-in for the LINE SDK: state of an API request. */
package jp.line.android.sdk.api;

public enum FutureStatus {
	PROCESSING, SUCCESS, FAILED
}
