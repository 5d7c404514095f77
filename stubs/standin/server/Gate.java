// Stand-in for the gate server: answers a zone's URL table, every address pointing back at this server,
// with the country code (of the language the client sends, as the auth stand-in gives it) and the client IP it sees.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.Reply.ok;
import static standin.server.StandInServer.empty;

import org.json.JSONObject;

class Gate {
	static void register(StandInServer server) {
		server.route("/gate", request -> {
			String zone = request.param("zone");
			if (empty(zone)) {
				return error(400, "zone required");
			}
			String base = server.base();
			JSONObject urls = new JSONObject()
					.put("authUrl", base + "/auth")
					.put("pushUrl", base + "/push")
					.put("columbusPushUrl", base + "/columbus")
					.put("logUrl", base + "/log")
					.put("forumServerUrl", base + "/forum/api")
					.put("forumWebViewUrl", base + "/forum/web")
					.put("forumStrokeColor", "#FF3366CC")
					.put("forumUseDim", "true")
					.put("forumRotation", "false")
					.put("consultUrl", base + "/page/consult")
					.put("gameInfoUrl", base + "/page/gameinfo")
					.put("termsUrl", base + "/page/terms")
					.put("noticeUrl", base + "/page/notice")
					.put("promotionUrl", base + "/page/promotion")
					.put("couponUrl", base + "/page/coupon")
					.put("uploadUrl", base + "/upload");
			return ok(new JSONObject().put("zone", zone).put("urls", urls)
					.put("countryCode", Auth.countryCode(request)).put("clientIP", request.remoteAddress));
		});
	}
}
