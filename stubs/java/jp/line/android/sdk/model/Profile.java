/* Stand-in for the LINE SDK: the signed-in user's profile. */
package jp.line.android.sdk.model;

public class Profile {
	public final String mid;
	public final String displayName;

	public Profile(String mid, String displayName) {
		this.mid = mid;
		this.displayName = displayName;
	}
}
