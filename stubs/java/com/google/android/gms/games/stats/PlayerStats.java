/* Stand-in for Google Play Games: the signed-in player's statistics. This host keeps no play history, so every
 * statistic is that of a player with none recorded. */
package com.google.android.gms.games.stats;

/**
 * Every getter gives 0, whereas the library gives UNSET_VALUE (-1) for statistics it lacks.
 */
public class PlayerStats {
	public float getAverageSessionLength() {
		return 0f;
	}

	public float getChurnProbability() {
		return 0f;
	}

	public int getDaysSinceLastPlayed() {
		return 0;
	}

	public int getNumberOfPurchases() {
		return 0;
	}

	public int getNumberOfSessions() {
		return 0;
	}

	public float getSessionPercentile() {
		return 0f;
	}

	public float getSpendPercentile() {
		return 0f;
	}

	public float getSpendProbability() {
		return 0f;
	}
}
