// Stand-in for the push servers: the push API (<pushUrl>: allow flags per registration id and user,
// the devices, in-game messages, images) and the world settings server (<columbusPushUrl>: allow flags
// per registration id and world). Requests that carry a gameToken must carry the current token of a
// player the auth stand-in signed in. Test code may set FAILING so that every push request answers 500.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.Reply.ok;
import static standin.server.StandInServer.empty;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Push {
	/** Only tests set it: every push request then answers 500. */
	public static volatile boolean FAILING;

	private static final String[] FLAGS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};

	/** registrationId + "/" + userKey to the flags set so far (a flag never set is left out). */
	static final Map<String, JSONObject> ALLOWS = new HashMap<>();
	/** registrationId to world id to the flags set so far. */
	static final Map<String, Map<String, JSONObject>> WORLDS = new HashMap<>();
	/** deviceKey to the device's pushInformation (with "worldId" from the NMWorld header). */
	static final Map<String, JSONObject> DEVICES = new HashMap<>();
	/** The in-game messages received, oldest first. */
	static final List<JSONObject> MESSAGES = new ArrayList<>();

	public static synchronized void reset() {
		FAILING = false;
		ALLOWS.clear();
		WORLDS.clear();
		DEVICES.clear();
		MESSAGES.clear();
	}

	static void register(StandInServer server) {
		route(server, "/push/v1/push/allow", Push::allow);
		route(server, "/push/v3/devices", Push::devices);
		route(server, "/push/v2/messages/ingame", Push::messagesInGame);
		route(server, "/push/image/", Push::image);
		route(server, "/columbus/device/v1/pushAllow/world/", Push::worlds);
	}

	private static void route(StandInServer server, String prefix, StandInServer.Route route) {
		server.route(prefix, request -> {
			if (FAILING) return error(500, "push server error");
			synchronized (Push.class) {
				return route.handle(request);
			}
		});
	}

	/** GET (query serviceCode, registrationId, userKey) answers the flags; POST (JSON) sets those it carries. */
	private static StandInServer.Reply allow(StandInServer.Request request) throws Exception {
		boolean get = "GET".equals(request.method);
		JSONObject body = get ? new JSONObject(request.query) : new JSONObject(request.body);
		String registrationId = body.optString("registrationId");
		String userKey = body.optString("userKey");
		if (empty(registrationId) || empty(userKey)) return error(400, "registrationId and userKey required");
		String key = registrationId + "/" + userKey;
		if (get) {
			JSONObject flags = ALLOWS.get(key);
			return ok(new JSONObject(flags == null ? "{}" : flags.toString()));
		}
		if (!Auth.signedIn(userKey, request.headers.get("gametoken"))) return error(401, "invalid gameToken");
		JSONObject flags = ALLOWS.computeIfAbsent(key, k -> new JSONObject());
		for (String flag : FLAGS) {
			if (body.has(flag)) flags.put(flag, body.getBoolean(flag));
		}
		return ok(new JSONObject());
	}

	/** GET (query deviceKey) lists the device; POST registers it; DELETE removes it. */
	private static StandInServer.Reply devices(StandInServer.Request request) throws Exception {
		if ("GET".equals(request.method)) {
			String deviceKey = request.query.get("deviceKey");
			if (empty(deviceKey)) return error(400, "deviceKey required");
			JSONArray devices = new JSONArray();
			if (DEVICES.containsKey(deviceKey)) devices.put(DEVICES.get(deviceKey));
			return ok(new JSONObject().put("devices", devices));
		}
		JSONObject information = new JSONObject(request.body).getJSONObject("pushInformation");
		String deviceKey = information.optString("deviceKey");
		if (empty(deviceKey)) return error(400, "deviceKey required");
		if ("DELETE".equals(request.method)) {
			return DEVICES.remove(deviceKey) == null ? error(404, "no such device") : ok(new JSONObject());
		}
		if (empty(information.optString("pushRegistrationID"))) return error(400, "pushRegistrationID required");
		if (!Auth.signedIn(information.optString("userKey"), request.headers.get("gametoken"))) return error(401, "invalid gameToken");
		if (request.headers.containsKey("nmworld")) information.put("worldId", request.headers.get("nmworld"));
		DEVICES.put(deviceKey, information);
		return ok(new JSONObject());
	}

	/** POST (JSON): keeps the message and answers its id and how many users it targets. */
	private static StandInServer.Reply messagesInGame(StandInServer.Request request) throws Exception {
		JSONObject message = new JSONObject(request.body);
		if (empty(message.optString("serviceCode"))) return error(400, "serviceCode required");
		if (Auth.playerWithToken(request.headers.get("gametoken")) == null) return error(401, "invalid gameToken");
		MESSAGES.add(message);
		JSONArray targets = message.optJSONArray("targetUserList");
		return ok(new JSONObject().put("messageId", MESSAGES.size()).put("targetCount", targets == null ? 0 : targets.length()));
	}

	/** GET /push/image/<name>?w=&h=: a PNG of w x h pixels (1 x 1 by default) in a colour made from the name. */
	private static StandInServer.Reply image(StandInServer.Request request) throws Exception {
		String name = request.path.substring("/push/image/".length());
		if (name.isEmpty()) return error(404, "no image");
		int width = Integer.parseInt(request.query.getOrDefault("w", "1"));
		int height = Integer.parseInt(request.query.getOrDefault("h", "1"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new StandInServer.Reply(200, "image/png", png.toByteArray());
	}

	/** /columbus/device/v1/pushAllow/world/<gameCode>?registrationId=: GET answers {"worlds": [...]}; POST sets them. */
	private static StandInServer.Reply worlds(StandInServer.Request request) throws Exception {
		String registrationId = request.query.get("registrationId");
		if (empty(registrationId)) return error(400, "registrationId required");
		Map<String, JSONObject> worlds = WORLDS.computeIfAbsent(registrationId, k -> new TreeMap<>());
		if ("GET".equals(request.method)) {
			return ok(new JSONObject().put("worlds", new JSONArray(worlds.values())));
		}
		JSONArray given = new JSONObject(request.body).getJSONArray("worlds");
		for (int i = 0; i < given.length(); i++) {
			JSONObject world = given.getJSONObject(i);
			String worldId = world.optString("worldId");
			if (empty(worldId)) return error(400, "worldId required");
			JSONObject flags = worlds.get(worldId);
			if (flags == null) {
				flags = new JSONObject().put("worldId", worldId);
				worlds.put(worldId, flags);
			}
			for (String flag : FLAGS) {
				if (world.has(flag)) flags.put(flag, world.getBoolean(flag));
			}
		}
		return ok(new JSONObject());
	}
}
