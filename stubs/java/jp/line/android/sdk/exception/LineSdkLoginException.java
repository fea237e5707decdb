/* Stand-in for the LINE SDK: a failed login. */
package jp.line.android.sdk.exception;

public class LineSdkLoginException extends Exception {
	public final LineSdkLoginError error;

	public LineSdkLoginException(LineSdkLoginError error) {
		super("LINE login failed: " + error);
		this.error = error;
	}
}
