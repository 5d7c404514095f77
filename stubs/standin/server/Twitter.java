// Stand-in for Twitter's API server as twitter4j 4.0.7 calls it: OAuth 1.0a request token, authorization
// page and access token (form answers), REST 1.1 account/verify_credentials and statuses/update (JSON user
// and status; the last status repeated by its user is refused with 403). Tokens, users and statuses in memory;
// signatures are not checked. The tests and the start point twitter4j here with its own system properties
// (twitter4j.restBaseURL, twitter4j.oauth.*URL).
package standin.server;

import static standin.server.StandInServer.empty;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Twitter {
	public static final String PREFIX = "/twitter";

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Request token -> {callback, verifier once authorized}. */
	private static final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access token -> {user id, screen name}. */
	private static final Map<String, String[]> accessTokens = new HashMap<>();
	/** Statuses posted: {screen name, text}. */
	private static final List<String[]> statuses = new ArrayList<>();
	private static long lastId;

	static void register(StandInServer server) {
		server.route(PREFIX + "/", Twitter::answer);
	}

	/** The statuses posted so far, oldest first: {screen name, text}. */
	public static synchronized List<String[]> statuses() {
		return new ArrayList<>(statuses);
	}

	private static synchronized StandInServer.Reply answer(StandInServer.Request request) throws Exception {
		Map<String, String> oauth = oauthHeader(request);
		switch (request.path.substring(PREFIX.length())) {
		case "/oauth/request_token": {
			String callback = request.param("oauth_callback");
			if (empty(oauth.get("oauth_consumer_key")) || empty(callback)) {
				return error(401, 32, "Could not authenticate you.");
			}
			String token = newToken();
			requestTokens.put(token, new String[] { callback, null });
			return form("oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
		}
		case "/oauth/authorize": {
			// The browser's page: the user signs in and allows the app; the link returns to the app's callback.
			String token = request.param("oauth_token");
			String[] pending = requestTokens.get(token);
			if (pending == null) {
				return StandInServer.Reply.html("<html><body><p>This page is no longer valid.</p></body></html>");
			}
			pending[1] = newToken();
			String link = pending[0] + (pending[0].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + pending[1];
			return StandInServer.Reply.html("<html><body><p>Authorize this app to use your account?</p>"
					+ "<a id=\"allow\" href=\"" + link + "\">Authorize app</a></body></html>");
		}
		case "/oauth/access_token": {
			String token = oauth.get("oauth_token");
			String[] pending = requestTokens.get(token);
			if (pending == null || pending[1] == null || !pending[1].equals(request.param("oauth_verifier"))) {
				return error(401, 89, "Invalid or expired token.");
			}
			requestTokens.remove(token);
			long userId = ++lastId;
			String screenName = "user" + userId;
			String access = userId + "-" + newToken();
			accessTokens.put(access, new String[] { String.valueOf(userId), screenName });
			return form("oauth_token=" + access + "&oauth_token_secret=" + newToken() + "&user_id=" + userId + "&screen_name=" + screenName);
		}
		case "/1.1/account/verify_credentials.json": {
			String[] user = accessTokens.get(oauth.get("oauth_token"));
			return user == null ? error(401, 89, "Invalid or expired token.") : StandInServer.Reply.json(200, user(user));
		}
		case "/1.1/statuses/update.json": {
			String[] user = accessTokens.get(oauth.get("oauth_token"));
			if (user == null) {
				return error(401, 89, "Invalid or expired token.");
			}
			String text = request.param("status");
			if (empty(text)) {
				return error(400, 170, "Missing required parameter: status.");
			}
			if (statuses.size() > 0 && user[1].equals(statuses.get(statuses.size() - 1)[0]) && text.equals(statuses.get(statuses.size() - 1)[1])) {
				// The same user repeating the last status is refused, in the older error form (no "errors" list).
				return StandInServer.Reply.json(403, new JSONObject().put("request", request.path).put("error", "Status is a duplicate."));
			}
			statuses.add(new String[] { user[1], text });
			long id = ++lastId;
			return StandInServer.Reply.json(200, new JSONObject().put("id", id).put("id_str", String.valueOf(id))
					.put("text", text).put("created_at", now()).put("user", user(user)));
		}
		default:
			return error(404, 34, "Sorry, that page does not exist.");
		}
	}

	private static JSONObject user(String[] user) throws Exception {
		return new JSONObject().put("id", Long.parseLong(user[0])).put("id_str", user[0])
				.put("screen_name", user[1]).put("name", user[1]);
	}

	/** The oauth_* parameters of the request's "Authorization: OAuth ..." header. */
	private static Map<String, String> oauthHeader(StandInServer.Request request) {
		Map<String, String> params = new HashMap<>();
		String header = request.headers.get("authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static StandInServer.Reply form(String body) {
		return new StandInServer.Reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private static StandInServer.Reply error(int status, int code, String message) throws Exception {
		return StandInServer.Reply.json(status, new JSONObject().put("errors",
				new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
