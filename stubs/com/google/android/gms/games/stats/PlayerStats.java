// Stand-in for Google Play services games.stats.PlayerStats: the signed-in player's activity as the stand-in saw it.
package com.google.android.gms.games.stats;

/**
 * In Play services PlayerStats is an interface, but this stub is a class that holds only these
 * three values.
 */
public class PlayerStats {
	private final int daysSinceLastPlayed;
	private final int numberOfSessions;
	private final float churnProbability;

	PlayerStats(int daysSinceLastPlayed, int numberOfSessions, float churnProbability) {
		this.daysSinceLastPlayed = daysSinceLastPlayed;
		this.numberOfSessions = numberOfSessions;
		this.churnProbability = churnProbability;
	}

	public int getDaysSinceLastPlayed() {
		return daysSinceLastPlayed;
	}

	public int getNumberOfSessions() {
		return numberOfSessions;
	}

	public float getChurnProbability() {
		return churnProbability;
	}

	@Override
	public String toString() {
		return "PlayerStats{daysSinceLastPlayed=" + daysSinceLastPlayed + ", numberOfSessions=" + numberOfSessions + ", churnProbability=" + churnProbability + "}";
	}
}
