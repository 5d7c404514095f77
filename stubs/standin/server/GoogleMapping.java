// Stand-in for the auth server's Google mapping: links a Google account id to the Play Games id of a
// signed-in player (in memory). A Google account keeps the first games id it was mapped to.
package standin.server;

import static standin.server.StandInServer.empty;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GoogleMapping {
	/** Google account id to the games id it is mapped to. */
	public static final Map<String, String> MAPPINGS = new HashMap<>();

	/**
	 * POST /auth/google/mapping (form: playerId, gameCode, gameToken, googleId, gamesId). Answers
	 * HTTP 200 with resultCode 200 and resultData, or with 400 (fields missing), 401 (the token is not
	 * the player's current one) or 409 (the Google account is mapped to another games id).
	 */
	static void register(StandInServer server) {
		server.route("/auth/google/mapping", request -> {
			String playerId = request.param("playerId");
			String gameToken = request.param("gameToken");
			String googleId = request.param("googleId");
			String gamesId = request.param("gamesId");
			if (empty(playerId) || empty(request.param("gameCode")) || empty(gameToken) || empty(googleId) || empty(gamesId)) {
				return answer(400, "playerId, gameCode, gameToken, googleId and gamesId required", null);
			}
			if (!Auth.signedIn(playerId, gameToken)) {
				return answer(401, "invalid game token", null);
			}
			synchronized (MAPPINGS) {
				String mapped = MAPPINGS.get(googleId);
				if (mapped != null && !mapped.equals(gamesId)) {
					return answer(409, "google account is mapped to another games id", null);
				}
				MAPPINGS.put(googleId, gamesId);
			}
			return answer(200, "Success", new JSONObject().put("playerId", playerId).put("googleId", googleId).put("gamesId", gamesId));
		});
	}

	private static StandInServer.Reply answer(int resultCode, String resultMessage, JSONObject resultData) throws Exception {
		JSONObject json = new JSONObject().put("resultCode", resultCode).put("resultMessage", resultMessage);
		if (resultData != null) {
			json.put("resultData", resultData);
		}
		return StandInServer.Reply.json(200, json);
	}
}
