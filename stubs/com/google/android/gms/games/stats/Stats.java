// Stand-in for Google Play services games.stats.Stats: player stats from the stand-in's sign-ins.
package com.google.android.gms.games.stats;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class Stats {
	public interface LoadPlayerStatsResult {
		Status getStatus();

		PlayerStats getPlayerStats();
	}

	/**
	 * The player is playing now (0 days since last played); sessions are the sign-ins seen; the
	 * churn probability is unknown (-1, the API's unset value).
	 */
	public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
		final boolean connected = client.hasConnectedApi(Games.API);
		final Status status = connected ? new Status(0, "SUCCESS") : new Status(4, "SIGN_IN_REQUIRED");
		final PlayerStats stats = connected ? new PlayerStats(0, GoogleSignInApi.signIns, -1f) : null;
		return new PendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public PlayerStats getPlayerStats() {
				return stats;
			}
		});
	}
}
