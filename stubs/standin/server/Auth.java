// Stand-in for the auth server's sign-in: gives each device key one player (kept in memory) and a new
// game token at each sign-in; refuses the device keys that test code puts in REFUSED_DEVICES.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.Reply.ok;
import static standin.server.StandInServer.empty;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Auth {
	/** Device keys the server refuses to sign in; only tests fill it. */
	public static final Set<String> REFUSED_DEVICES = Collections.synchronizedSet(new HashSet<String>());

	/** A player as the server keeps it: its id, the country it joined from and its current game token. */
	static class Player {
		final String playerId;
		final String joinedCountryCode;
		String gameToken;

		Player(String playerId, String joinedCountryCode) {
			this.playerId = playerId;
			this.joinedCountryCode = joinedCountryCode;
		}
	}

	/** Device key to its player. */
	static final Map<String, Player> PLAYERS = new HashMap<>();

	/**
	 * POST /auth/signin (form: deviceKey, gameCode, zone, language, ...). The country code is the
	 * country of the language the client sends ("ja_JP" gives "JP"), the region the zone it signs in
	 * to, the client IP the address the request came from.
	 */
	static void register(StandInServer server) {
		server.route("/auth/signin", request -> {
			String deviceKey = request.param("deviceKey");
			String gameCode = request.param("gameCode");
			if (empty(deviceKey) || empty(gameCode)) {
				return error(400, "deviceKey and gameCode required");
			}
			if (REFUSED_DEVICES.contains(deviceKey)) {
				return error(403, "device refused");
			}
			String countryCode = countryCode(request);
			Player player;
			synchronized (PLAYERS) {
				player = PLAYERS.get(deviceKey);
				if (player == null) {
					player = new Player(String.valueOf(100000001L + PLAYERS.size()), countryCode);
					PLAYERS.put(deviceKey, player);
				}
			}
			return signIn(player, request);
		});
	}

	static String countryCode(StandInServer.Request request) {
		String language = request.param("language");
		int underscore = (language == null) ? -1 : language.indexOf('_');
		return (underscore < 0) ? "" : language.substring(underscore + 1).toUpperCase();
	}

	/** The player whose current game token this is, or null. */
	static Player playerWithToken(String gameToken) {
		synchronized (PLAYERS) {
			for (Player player : PLAYERS.values()) {
				if (gameToken != null && gameToken.equals(player.gameToken)) {
					return player;
				}
			}
		}
		return null;
	}

	/** True when gameToken is the current game token of the player playerId. */
	static boolean signedIn(String playerId, String gameToken) {
		Player player = playerWithToken(gameToken);
		return player != null && player.playerId.equals(playerId);
	}

	/** Gives the player a new game token and answers the sign-in with it. */
	static StandInServer.Reply signIn(Player player, StandInServer.Request request) throws JSONException {
		synchronized (PLAYERS) {
			player.gameToken = UUID.randomUUID().toString().replace("-", "");
		}
		String zone = request.param("zone");
		return ok(new JSONObject()
				.put("gameToken", player.gameToken)
				.put("playerId", player.playerId)
				.put("countryCode", countryCode(request))
				.put("joinedCountryCode", player.joinedCountryCode)
				.put("region", zone == null ? "" : zone)
				.put("clientIP", request.remoteAddress));
	}
}
