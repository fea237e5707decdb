/* Stand-in for the LINE SDK: gives the API client and the auth manager. */
package jp.line.android.sdk;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.login.LineAuthManager;

public class LineSdkContext {
	private final LineAuthManager auth = new LineAuthManager();
	private final ApiClient api = new ApiClient(auth);

	public ApiClient getApiClient() {
		return api;
	}

	public LineAuthManager getAuthManager() {
		return auth;
	}
}
