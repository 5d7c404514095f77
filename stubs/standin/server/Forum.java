// Stand-in for the forum server (official cafe id, guild existence, news counts) and its web pages:
// each game's official cafe, the communities (a cafe id, or "<gameCode>_<guildId>" for a guild) with
// their news counts and the guild each character belongs to, all in memory; tests change them.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.Reply.ok;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Forum {
	/** Game code to its official cafe id. */
	public static final Map<String, String> CAFES = new ConcurrentHashMap<>();
	/** Community id to its news count; a guild exists when its community is here. */
	public static final Map<String, Integer> COMMUNITIES = new ConcurrentHashMap<>();
	/** Character id to the id of its guild. */
	public static final Map<String, String> MEMBERS = new ConcurrentHashMap<>();

	static {
		reset();
	}

	/** Back to the start: the game's official cafe with no news, no guilds. */
	public static void reset() {
		CAFES.clear();
		COMMUNITIES.clear();
		MEMBERS.clear();
		CAFES.put("revolutionjp", "27117");
		COMMUNITIES.put("27117", 0);
	}

	/**
	 * GET /forum/api/cafes/official?gameCode, /forum/api/guilds/<guildId>?gameCode,
	 * /forum/api/news?gameCode&communityType (OFFICIAL or GUILD)&characterId; GET /forum/web/<community>.
	 */
	static void register(StandInServer server) {
		server.route("/forum/api/cafes/official", request -> {
			String cafeId = CAFES.get(String.valueOf(request.param("gameCode")));
			return cafeId == null ? error(404, "no official cafe") : ok(new JSONObject().put("cafeId", cafeId));
		});
		server.route("/forum/api/guilds/", request -> {
			String guildId = request.path.substring("/forum/api/guilds/".length());
			return ok(new JSONObject().put("exists", COMMUNITIES.containsKey(request.param("gameCode") + "_" + guildId)));
		});
		server.route("/forum/api/news", request -> {
			String gameCode = request.param("gameCode");
			String community;
			if ("OFFICIAL".equals(request.param("communityType"))) {
				community = CAFES.get(String.valueOf(gameCode));
			} else if ("GUILD".equals(request.param("communityType"))) {
				String guildId = MEMBERS.get(String.valueOf(request.param("characterId")));
				community = guildId == null ? null : gameCode + "_" + guildId;
			} else {
				return error(400, "communityType must be OFFICIAL or GUILD");
			}
			Integer count = community == null ? null : COMMUNITIES.get(community);
			return ok(new JSONObject().put("count", count == null ? 0 : count));
		});
		server.route("/forum/web/", request -> {
			String community = request.path.substring("/forum/web/".length());
			if (!COMMUNITIES.containsKey(community)) {
				return error(404, "no community " + community);
			}
			return StandInServer.Reply.html("<html><body><h1>Forum " + community + "</h1><p>"
					+ COMMUNITIES.get(community) + " news</p></body></html>");
		});
	}
}
