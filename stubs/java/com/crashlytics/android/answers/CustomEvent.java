/* Stand-in for Crashlytics Answers: a named custom event. */
package com.crashlytics.android.answers;

public class CustomEvent {
	private final String name;

	public CustomEvent(String eventName) {
		name = eventName;
	}

	@Override
	public String toString() {
		return name;
	}
}
