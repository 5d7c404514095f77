// Stand-in for the gate server: answers a zone's URL table, every address pointing back at this server.
package standin.server;

import org.json.JSONObject;

class Gate {
	static void register(StandInServer server) {
		server.route("/gate", request -> {
			String zone = request.param("zone");
			if (zone == null || zone.isEmpty()) {
				return StandInServer.Reply.json(400, new JSONObject().put("code", 400).put("message", "zone required"));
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
					.put("couponUrl", base + "/page/coupon");
			return StandInServer.Reply.json(200, new JSONObject().put("code", 0).put("zone", zone).put("urls", urls));
		});
	}
}
