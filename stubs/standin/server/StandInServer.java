// Stand-in for the game's servers (gate, auth, push, log, forum, billing log, web pages): one small
// HTTP server on this machine (127.0.0.1), state in memory. The manifest's gate setting names its port.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInServer {

	/** One request as the server saw it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String body;
		public final Map<String, String> headers;
		/** The address the request came from. */
		public final String remoteAddress;

		Request(String method, String path, Map<String, String> query, String body, Map<String, String> headers, String remoteAddress) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.headers = headers;
			this.remoteAddress = remoteAddress;
		}

		/** A query or form field (form bodies are read too). */
		public String param(String name) {
			if (query.containsKey(name)) return query.get(name);
			return parseQuery(body).get(name);
		}
	}

	/** What a route answers. */
	public static class Reply {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply json(int status, Object json) {
			return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
		}

		/** 200 with the JSON object and "code": 0. */
		public static Reply ok(JSONObject json) throws JSONException {
			return json(200, json.put("code", 0));
		}

		/** The status with {"code": status, "message": message}. */
		public static Reply error(int status, String message) throws JSONException {
			return json(status, new JSONObject().put("code", status).put("message", message));
		}

		public static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Route {
		Reply handle(Request request) throws Exception;
	}

	private static StandInServer running;

	private final HttpServer http;
	private final String base;
	private final Map<String, Route> routes = new TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
	private final List<Request> received = new ArrayList<>();

	private StandInServer(String base) throws IOException {
		URI uri = URI.create(base);
		this.base = base;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		http.createContext("/", this::serve);
		Gate.register(this);
		Auth.register(this);
		Billing.register(this);
		Forum.register(this);
		Twitter.register(this);
		Push.register(this);
		Channel.register(this);
		GoogleMapping.register(this);
		LogServer.register(this);
		Pages.register(this);
		http.start();
	}

	/** Starts the server at base (e.g. "http://127.0.0.1:18480") once; later calls return the same one. */
	public static synchronized StandInServer start(String base) throws IOException {
		if (running == null) {
			running = new StandInServer(base);
		}
		return running;
	}

	public static synchronized StandInServer get() {
		return running;
	}

	public String base() {
		return base;
	}

	/** Routes answer the longest path prefix that matches. */
	public void route(String pathPrefix, Route route) {
		routes.put(pathPrefix, route);
	}

	/** Every request received so far, oldest first. */
	public synchronized List<Request> received() {
		return new ArrayList<>(received);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Map<String, String> headers = new LinkedHashMap<>();
			exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					parseQuery(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()), headers,
					exchange.getRemoteAddress().getAddress().getHostAddress());
			synchronized (this) {
				received.add(request);
			}
			reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<String, Route> entry : routes.entrySet()) {
				if (request.path.startsWith(entry.getKey())) {
					reply = entry.getValue().handle(request);
					break;
				}
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty() || query.trim().startsWith("{") || query.trim().startsWith("[")) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
