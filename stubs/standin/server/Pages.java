// Stand-in for the web pages the views open (terms, notice, promotion, coupon, consult, game info):
// /page/<name> answers a small HTML page titled with the name that lists the parameters it was asked with.
package standin.server;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
