// Stand-in for the auth server's channel part: the links between players and channel ids (Facebook
// "1", GooglePlus "5") in memory, the player lookup by channel id, linking, the players' profiles and
// the sign-in as the player a channel id is linked to. A Facebook id is proven by its access token,
// checked with the Facebook stand-in as the server checks it with Facebook.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.empty;

import com.facebook.StandInGraph;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Channel {
	/** Channel code to (channel id to player id). */
	private static final Map<String, Map<String, String>> LINKS = new HashMap<>();

	/** Channel code to the key its id has in a player record. */
	private static final Map<String, String> KEYS = Map.of("1", "facebookKey", "5", "googleKey");

	/** Links channelId to playerId, replacing that player's former id on the channel (tests may call it too). */
	public static synchronized void link(String channelCode, String channelId, String playerId) {
		Map<String, String> links = LINKS.computeIfAbsent(channelCode, k -> new HashMap<>());
		links.values().removeIf(playerId::equals);
		links.put(channelId, playerId);
	}

	public static synchronized void reset() {
		LINKS.clear();
	}

	static synchronized String holder(String channelCode, String channelId) {
		Map<String, String> links = LINKS.get(channelCode);
		return (links == null || channelId == null) ? null : links.get(channelId);
	}

	/** A player record: its id and its id on each channel it is linked to. */
	static synchronized JSONObject record(String playerId) throws JSONException {
		JSONObject record = new JSONObject().put("playerId", playerId);
		for (Map.Entry<String, Map<String, String>> channel : LINKS.entrySet()) {
			for (Map.Entry<String, String> link : channel.getValue().entrySet()) {
				if (link.getValue().equals(playerId) && KEYS.containsKey(channel.getKey())) {
					record.put(KEYS.get(channel.getKey()), link.getKey());
				}
			}
		}
		return record;
	}

	/**
	 * The channel id a token proves: Facebook's user of the access token; for other channels the
	 * id the client names (this stand-in has no check for them).
	 */
	static String provenId(String channelCode, String token, String namedId) {
		return "1".equals(channelCode) ? StandInGraph.userOfToken(token) : namedId;
	}

	private static synchronized boolean linked(String playerId) {
		for (Map<String, String> links : LINKS.values()) {
			if (links.containsValue(playerId)) {
				return true;
			}
		}
		return false;
	}

	static Auth.Player player(String playerId) {
		synchronized (Auth.PLAYERS) {
			for (Auth.Player player : Auth.PLAYERS.values()) {
				if (player.playerId.equals(playerId)) {
					return player;
				}
			}
		}
		return null;
	}

	private static StandInServer.Reply answer(int resultCode, String message, JSONObject resultData) throws JSONException {
		JSONObject json = new JSONObject().put("resultCode", resultCode).put("resultMessage", message)
				.put("errorCode", resultCode == 200 ? 0 : resultCode);
		if (resultData != null) {
			json.put("resultData", resultData);
		}
		return StandInServer.Reply.json(200, json);
	}

	static void register(StandInServer server) {
		// POST (playerId, gameToken, channelCode, channelId): who holds the channel id ("channelPlayer",
		// absent when nobody does) and the asking player's own record ("player").
		server.route("/auth/channel/player", request -> {
			if (!Auth.signedIn(request.param("playerId"), request.param("gameToken"))) {
				return answer(401, "invalid game token", null);
			}
			String holder = holder(request.param("channelCode"), request.param("channelId"));
			JSONObject data = new JSONObject().put("player", record(request.param("playerId")));
			if (holder != null) {
				data.put("channelPlayer", record(holder));
			}
			return answer(200, "OK", data);
		});

		// POST (playerId, gameToken, channelCode, targetPlayerId, the channel's proof: Facebook
		// channelAccessToken, GooglePlus googleUserId): links the proven id to playerId. An id linked
		// to another player moves only when targetPlayerId names that player.
		server.route("/auth/channel/set", request -> {
			String playerId = request.param("playerId");
			if (!Auth.signedIn(playerId, request.param("gameToken"))) {
				return answer(401, "invalid game token", null);
			}
			String channelCode = request.param("channelCode");
			String channelId = provenId(channelCode, request.param("channelAccessToken"), request.param("googleUserId"));
			if (empty(channelId)) {
				return answer(400, "channel token is not valid", null);
			}
			String holder = holder(channelCode, channelId);
			if (holder != null && !holder.equals(playerId) && !holder.equals(request.param("targetPlayerId"))) {
				return answer(409, "channel id is linked to another player", null);
			}
			link(channelCode, channelId, playerId);
			return answer(200, "OK", null);
		});

		// POST (playerId, gameToken, channelCode, ids: comma-separated channel ids or player ids): the
		// records of the players those ids name.
		server.route("/auth/channel/profiles", request -> {
			if (!Auth.signedIn(request.param("playerId"), request.param("gameToken"))) {
				return answer(401, "invalid game token", null);
			}
			String channelCode = request.param("channelCode");
			JSONArray players = new JSONArray();
			String ids = request.param("ids");
			for (String id : (ids == null || ids.isEmpty()) ? new String[0] : ids.split(",")) {
				String playerId = holder(channelCode, id);
				if (playerId == null && (player(id) != null || linked(id))) {
					playerId = id;
				}
				if (playerId != null) {
					players.put(record(playerId));
				}
			}
			return answer(200, "OK", new JSONObject().put("count", players.length()).put("players", players));
		});

		// POST (the sign-in's fields, playerId, gameToken, channelCode, channelId, channelToken): this
		// device signs in as the player channelId is linked to; answered as /auth/signin answers.
		server.route("/auth/channel/signin", request -> {
			if (!Auth.signedIn(request.param("playerId"), request.param("gameToken"))) {
				return error(401, "invalid game token");
			}
			String channelCode = request.param("channelCode");
			String channelId = request.param("channelId");
			if (channelId == null || !channelId.equals(provenId(channelCode, request.param("channelToken"), channelId))) {
				return error(400, "channel token is not valid");
			}
			Auth.Player player = player(holder(channelCode, channelId));
			if (player == null) {
				return error(404, "no player has this channel id");
			}
			synchronized (Auth.PLAYERS) {
				Auth.PLAYERS.put(request.param("deviceKey"), player);
			}
			return Auth.signIn(player, request);
		});
	}
}
