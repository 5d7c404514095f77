// Stand-in for the web pages the views open (terms, notice, promotion, coupon, consult, game info):
// /page/<name> answers a small HTML page titled with the name that lists the parameters it was asked with.
// /upload keeps a file a page's user picked (JSON: fileName, contentType, base64 data) and answers the
// address /upload/files/<n> it is kept at, which serves it back.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class Pages {
	private static final List<String> NAMES = Arrays.asList("terms", "notice", "promotion", "coupon", "consult", "gameinfo");

	static void register(StandInServer server) {
		server.route("/page/", request -> {
			String name = request.path.substring("/page/".length());
			if (!NAMES.contains(name)) {
				return new StandInServer.Reply(404, "text/plain", "no page".getBytes());
			}
			StringBuilder html = new StringBuilder("<html><head><title>").append(name).append("</title></head><body><h1>")
					.append(name).append("</h1><ul>");
			for (Map.Entry<String, String> entry : request.query.entrySet()) {
				html.append("<li>").append(escape(entry.getKey())).append(": ").append(escape(entry.getValue())).append("</li>");
			}
			return StandInServer.Reply.html(html.append("</ul></body></html>").toString());
		});

		List<StandInServer.Reply> files = new ArrayList<>();
		server.route("/upload", request -> {
			JSONObject file = new JSONObject(request.body);
			byte[] data = Base64.getDecoder().decode(file.getString("data"));
			synchronized (files) {
				files.add(new StandInServer.Reply(200, file.optString("contentType", "application/octet-stream"), data));
				return StandInServer.Reply.ok(new JSONObject().put("url", server.base() + "/upload/files/" + files.size()));
			}
		});
		server.route("/upload/files/", request -> {
			int number = Integer.parseInt(request.path.substring("/upload/files/".length()));
			synchronized (files) {
				return (number < 1 || number > files.size()) ? StandInServer.Reply.error(404, "no file") : files.get(number - 1);
			}
		});
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
