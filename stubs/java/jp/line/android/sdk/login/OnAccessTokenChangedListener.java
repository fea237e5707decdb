/* Stand-in for the LINE SDK: told when the user's token changes. */
package jp.line.android.sdk.login;

import jp.line.android.sdk.model.AccessToken;

public interface OnAccessTokenChangedListener {
	void onAccessTokenChanged(AccessToken token);
}
