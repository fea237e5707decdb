/* Stand-in for Crashlytics Answers: the level-end event. */
package com.crashlytics.android.answers;

/**
 * Lacks the putScore of Answers' LevelEndEvent.
 */
public class LevelEndEvent {
	private String levelName;
	private boolean success;

	public LevelEndEvent putLevelName(String levelName) {
		this.levelName = levelName;
		return this;
	}

	public LevelEndEvent putSuccess(boolean success) {
		this.success = success;
		return this;
	}

	@Override
	public String toString() {
		return levelName + " success=" + success;
	}
}
