/* Stand-in for Crashlytics Answers: the share event. */
package com.crashlytics.android.answers;

public class ShareEvent {
	private String method;

	public ShareEvent putMethod(String method) {
		this.method = method;
		return this;
	}

	@Override
	public String toString() {
		return String.valueOf(method);
	}
}
