// Stand-in for Google Play services games.Players: the player of the device account while Games is connected.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
	Players() {
	}

	/** Null while Games is not connected (the account is not signed in). */
	public String getCurrentPlayerId(GoogleApiClient client) {
		if (false == client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return client.hasConnectedApi(Games.API) ? GoogleSignInApi.playerId : null;
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		String playerId = getCurrentPlayerId(client);
		return playerId == null ? null : new Player(playerId, GoogleSignInApi.displayName);
	}
}
