/* Stand-in for Google Play Games: player statistics; loading them needs a connected client. */
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Stats {
	public interface LoadPlayerStatsResult {
		Status getStatus();

		PlayerStats getPlayerStats();
	}

	public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
		// forceReload is ignored, and a client that is not connected yields a failed status
		// instead of the library's IllegalStateException.
		final boolean ok = client != null && client.isConnected();
		return new PendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
			public Status getStatus() {
				return new Status(ok ? null : "SIGN_IN_REQUIRED");
			}

			public PlayerStats getPlayerStats() {
				return ok ? new PlayerStats() : null;
			}
		});
	}
}
