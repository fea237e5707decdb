/* Stand-in for the LINE SDK: a page of friends (count in this page, total, first index, page size). */
package jp.line.android.sdk.model;

import java.util.List;

public class Users {
	public final int count;
	public final int total;
	public final int start;
	public final String display;
	public final List<User> userList;

	public Users(int count, int total, int start, int display, List<User> userList) {
		this.count = count;
		this.total = total;
		this.start = start;
		this.display = "" + display;
		this.userList = userList;
	}
}
