/* Stand-in for Google Play Games: the signed-in player's statistics. */
package com.google.android.gms.games.stats;

public class PlayerStats {
	public float getAverageSessionLength() {
		return 12.5f;
	}

	public float getChurnProbability() {
		return 0.25f;
	}

	public int getDaysSinceLastPlayed() {
		return 1;
	}

	public int getNumberOfPurchases() {
		return 0;
	}

	public int getNumberOfSessions() {
		return 3;
	}

	public float getSessionPercentile() {
		return 0.5f;
	}

	public float getSpendPercentile() {
		return 0f;
	}

	public float getSpendProbability() {
		return 0.1f;
	}
}
