// Stand-in for Google Play services games.Games: the Games API; keeps submitted scores and unlocked achievements in memory.
package com.google.android.gms.games;

import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * signOut only clears GoogleSignInApi.signedIn and always reports success; hasConnectedApi(API) is
 * then false and silent sign-in returns SIGN_IN_REQUIRED.
 */
public final class Games {
	public static final Api<Void> API = new Api<Void>(true);
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Players Players = new Players();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();
	public static final Stats Stats = new Stats();

	/** Scores submitted, in order: (leaderboard id, score). */
	public static final List<Pair<String, Long>> SUBMITTED_SCORES = Collections.synchronizedList(new ArrayList<Pair<String, Long>>());
	/** Achievement ids unlocked, each once. */
	public static final List<String> UNLOCKED_ACHIEVEMENTS = Collections.synchronizedList(new ArrayList<String>());

	private Games() {
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		GoogleSignInApi.signedIn = false;
		return new PendingResult<Status>(new Status(0, "SUCCESS"));
	}
}
