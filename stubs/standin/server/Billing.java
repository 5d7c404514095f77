// Stand-in for the billing library's servers: the anti-fraud front (the page PayView opens, which answers
// through an nmiap://payresult link; it holds no refund records) and the billing log (takes JSON records).
package standin.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

class Billing {
	static void register(StandInServer server) {
		server.route("/refund/main", request -> {
			String message = "no refunded purchase for " + request.param("platformId") + " in " + request.param("gameCode");
			String answer = "nmiap://payresult?resultCode=0&resultMsg="
					+ URLEncoder.encode(message, StandardCharsets.UTF_8).replace("+", "%20");
			return StandInServer.Reply.html("<html><body><p>" + message + "</p>"
					+ "<script>location.href = \"" + answer + "\";</script></body></html>");
		});
		server.route("/billing/log", request -> {
			new JSONObject(request.body);
			return StandInServer.Reply.json(200, new JSONObject().put("resCode", 0));
		});
	}
}
