// Stand-in for Google Play services games.achievement.Achievements: records unlocked achievements in Games.UNLOCKED_ACHIEVEMENTS.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games sends the unlock to its servers, but this stub only adds the id to
 * Games.UNLOCKED_ACHIEVEMENTS, and only once.
 */
public class Achievements {
	public void unlock(GoogleApiClient client, String id) {
		if (false == client.hasConnectedApi(Games.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		synchronized (Games.UNLOCKED_ACHIEVEMENTS) {
			if (false == Games.UNLOCKED_ACHIEVEMENTS.contains(id)) {
				Games.UNLOCKED_ACHIEVEMENTS.add(id);
			}
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		if (false == client.hasConnectedApi(Games.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
