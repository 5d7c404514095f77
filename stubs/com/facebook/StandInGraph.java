// Stand-in state (no SDK type): the Facebook user, friends, app requests and posts the stand-in Graph API and dialogs answer from.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInGraph {
	/** The Facebook user on this device. */
	public static String meId = "100000000000101";
	public static String meName = "Facebook User";
	/** The user's friends: {"id", "name", "installed"}; "installed": true marks friends who use this app. */
	public static final List<JSONObject> FRIENDS = new ArrayList<JSONObject>();
	/** App requests: {"id", "from": {"id", "name"}, "to": {"id", "name"}, "message"}; /me/apprequests lists those to the user. */
	public static final List<JSONObject> APP_REQUESTS = new ArrayList<JSONObject>();
	/** What the user posted (/me/feed, /me/photos, the feed dialog): {"id", "path", parameters...}. */
	public static final List<JSONObject> POSTS = new ArrayList<JSONObject>();
	/** Whether this app shares app-scoped user ids (Business API): only then /me/ids_for_business lists it. */
	public static boolean appScopedIds = true;
	/** Graph paths whose requests fail as without a network; the SDK checks a permission request with "me/permissions". */
	public static final Set<String> UNREACHABLE = ConcurrentHashMap.newKeySet();
	/** The deferred app link of this install, or null when there is none. */
	public static Uri deferredAppLink;
	/** Access tokens Facebook issued and has not revoked, to the user each was issued to. */
	static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	private static int nextId = 1;

	private StandInGraph() {
	}

	/** The user an access token was issued to, as Facebook tells the servers that check it; null when it is not valid. */
	public static String userOfToken(String accessToken) {
		return accessToken == null ? null : TOKENS.get(accessToken);
	}

	/** Back to the default user with no friends, requests, posts, tokens or open session (for tests). */
	public static void reset() {
		meId = "100000000000101";
		meName = "Facebook User";
		FRIENDS.clear();
		APP_REQUESTS.clear();
		POSTS.clear();
		deferredAppLink = null;
		appScopedIds = true;
		UNREACHABLE.clear();
		TOKENS.clear();
		Session.reset();
	}

	static Response answer(Request request) {
		Session session = request.session;
		if (session == null || false == session.isOpened()) {
			return error(190, "OAuthException", "Error validating access token: the session is not open.");
		}

		String path = request.graphPath.startsWith("/") ? request.graphPath.substring(1) : request.graphPath;
		HttpMethod method = request.httpMethod;
		if (UNREACHABLE.contains(path)) {
			return error(-1, "IOException", "Could not reach graph.facebook.com");
		}
		try {
			if (method == HttpMethod.GET && "me".equals(path)) {
				return ok(me());
			}
			if (method == HttpMethod.GET && "me/ids_for_business".equals(path)) {
				JSONObject app = new JSONObject().put("id", session.getApplicationId());
				return ok(data(appScopedIds ? new JSONArray().put(new JSONObject().put("id", meId).put("app", app)) : new JSONArray()));
			}
			if (method == HttpMethod.GET && "me/friends".equals(path)) {
				if (false == session.getPermissions().contains("user_friends")) {
					return permissionError("user_friends");
				}
				int limit = Integer.parseInt(request.parameters.getString("limit", "25"));
				JSONArray array = new JSONArray();
				for (JSONObject friend : FRIENDS) {
					if (friend.optBoolean("installed") && array.length() < limit) {
						array.put(new JSONObject().put("id", friend.getString("id")).put("name", friend.optString("name")));
					}
				}
				return ok(data(array));
			}
			if (method == HttpMethod.GET && "me/apprequests".equals(path)) {
				JSONArray array = new JSONArray();
				for (JSONObject appRequest : APP_REQUESTS) {
					if (meId.equals(appRequest.getJSONObject("to").optString("id"))) {
						array.put(appRequest);
					}
				}
				return ok(data(array));
			}
			if (method == HttpMethod.POST && ("me/feed".equals(path) || "me/photos".equals(path))) {
				if (false == session.getPermissions().contains("publish_actions")) {
					return permissionError("publish_actions");
				}
				String id = post(path, request.parameters);
				if ("me/photos".equals(path)) {
					return ok(new JSONObject().put("id", id.substring(id.indexOf('_') + 1)).put("post_id", id));
				}
				return ok(new JSONObject().put("id", id));
			}
			if (method == HttpMethod.DELETE) {
				for (Iterator<JSONObject> it = APP_REQUESTS.iterator(); it.hasNext(); ) {
					JSONObject appRequest = it.next();
					if (path.equals(appRequest.getString("id")) && meId.equals(appRequest.getJSONObject("to").optString("id"))) {
						it.remove();
						return ok(new JSONObject().put("success", true));
					}
				}
			}
		} catch (JSONException e) {
			return error(1, "JSONException", e.getMessage());
		}
		return error(100, "GraphMethodException", "Unsupported " + method + " request: " + request.graphPath);
	}

	/**
	 * The user shares the feed dialog's parameters; the answer carries the new post id.
	 */
	public static Bundle feedDialogAnswer(Bundle parameters) {
		Bundle values = new Bundle();
		values.putString("post_id", post("feed_dialog", parameters));
		return values;
	}

	/**
	 * The user sends the request to the friends the dialog offers: those named in "to", else those
	 * the "filters" value selects. With nobody to send to the user can only close it (null).
	 */
	public static Bundle requestsDialogAnswer(Bundle parameters) {
		List<JSONObject> recipients = new ArrayList<JSONObject>();
		String to = parameters.getString("to");
		String filters = parameters.getString("filters");
		for (JSONObject friend : FRIENDS) {
			String id = friend.optString("id");
			boolean offered;
			if (to != null) {
				offered = ("," + to + ",").contains("," + id + ",");
			} else if ("app_non_users".equals(filters)) {
				offered = false == friend.optBoolean("installed");
			} else if ("app_users".equals(filters)) {
				offered = friend.optBoolean("installed");
			} else {
				offered = true;
			}
			if (offered) {
				recipients.add(friend);
			}
		}
		if (recipients.isEmpty()) {
			return null;
		}

		String requestId = String.valueOf(nextId++);
		Bundle values = new Bundle();
		values.putString("request", requestId);
		try {
			for (int i = 0; i < recipients.size(); i++) {
				JSONObject friend = recipients.get(i);
				String friendId = friend.getString("id");
				values.putString("to[" + i + "]", friendId);
				APP_REQUESTS.add(new JSONObject()
						.put("id", requestId + "_" + friendId)
						.put("from", me())
						.put("to", new JSONObject().put("id", friendId).put("name", friend.optString("name")))
						.put("message", parameters.getString("message")));
			}
		} catch (JSONException e) {
			return null;
		}
		return values;
	}

	private static String post(String path, Bundle parameters) {
		String id = meId + "_" + nextId++;
		JSONObject post = new JSONObject();
		try {
			post.put("id", id).put("path", path);
			for (String key : parameters.keySet()) {
				Object value = parameters.get(key);
				post.put(key, value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : value);
			}
		} catch (JSONException e) {
			// keys are plain strings; put does not fail here
		}
		POSTS.add(post);
		return id;
	}

	private static JSONObject me() throws JSONException {
		return new JSONObject().put("id", meId).put("name", meName);
	}

	private static JSONObject data(JSONArray array) throws JSONException {
		return new JSONObject().put("data", array);
	}

	private static Response ok(JSONObject json) {
		return new Response(new GraphObject(json), null);
	}

	private static Response permissionError(String permission) {
		return error(200, "OAuthException", "(#200) Requires " + permission + " permission");
	}

	private static Response error(int code, String type, String message) {
		return new Response(null, new FacebookRequestError(code, type, message));
	}
}
