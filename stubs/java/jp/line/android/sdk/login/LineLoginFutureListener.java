/* Stand-in for the LINE SDK: told when a login ends. */
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
	void loginComplete(LineLoginFuture future);
}
