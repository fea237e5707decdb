/* Stand-in for Google Play Games: the games APIs the game calls. They need a connected client (else they throw, as
 * the service does) and keep what they are given: unlocked achievements, submitted scores and event counts. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.stats.Stats;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Games {
	public static final EventsApi Events = new EventsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final PlayersApi Players = new PlayersApi();
	public static final Stats Stats = new Stats();

	public static String getCurrentAccountName(GoogleApiClient client) {
		return connected(client).getAccountName();
	}

	static GoogleApiClient connected(GoogleApiClient client) {
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return client;
	}

	public static final class EventsApi {
		public final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

		public void increment(GoogleApiClient client, String eventId, int steps) {
			connected(client);
			Integer c = counts.get(eventId);
			counts.put(eventId, (c == null ? 0 : c) + steps);
		}
	}

	public static final class AchievementsApi {
		public final Set<String> unlocked = new CopyOnWriteArraySet<String>();

		public void unlock(GoogleApiClient client, String id) {
			connected(client);
			unlocked.add(id);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			connected(client);
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static final class LeaderboardsApi {
		public final Map<String, Long> scores = new ConcurrentHashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			connected(client);
			// Keeps the last score even if it is lower, whereas a real leaderboard keeps the
			// player's best.
			scores.put(leaderboardId, score);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			connected(client);
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").putExtra("leaderboard", leaderboardId);
		}
	}

	public static final class PlayersApi {
		public Player getCurrentPlayer(GoogleApiClient client) {
			String name = connected(client).getAccountName();
			// The name is the account name before any "@", not the player's display name as in the
			// library.
			return new Player(name.split("@")[0], getCurrentPlayerId(client));
		}

		public String getCurrentPlayerId(GoogleApiClient client) {
			// The id is derived from the account name's hash, whereas the service assigns player
			// ids.
			return "g" + Integer.toHexString(connected(client).getAccountName().hashCode() & 0x7fffffff);
		}
	}
}
