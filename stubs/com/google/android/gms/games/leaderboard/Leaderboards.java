// Stand-in for Google Play services games.leaderboard.Leaderboards: records submitted scores in Games.SUBMITTED_SCORES.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Pair;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class Leaderboards {
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (false == client.hasConnectedApi(Games.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		// Play Games sends the score to its servers, but this stub only appends it to
		// Games.SUBMITTED_SCORES and keeps every submission.
		Games.SUBMITTED_SCORES.add(new Pair<String, Long>(leaderboardId, score));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		if (false == client.hasConnectedApi(Games.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
