// Stand-in for the log server: keeps each log record it is sent (POST <logUrl>/<kind> with a JSON
// object body: "game" for game logs, "platform" for the SDK's platform and version logs) in memory.
package standin.server;

import static standin.server.StandInServer.Reply.error;
import static standin.server.StandInServer.Reply.ok;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogServer {
	/** A record as it arrived: its kind (the path after /log/) and its fields. */
	public static class Record {
		public final String kind;
		public final JSONObject fields;

		Record(String kind, JSONObject fields) {
			this.kind = kind;
			this.fields = fields;
		}
	}

	private static final List<Record> RECORDS = new ArrayList<>();

	/** The records of this kind received so far, oldest first. */
	public static synchronized List<Record> records(String kind) {
		List<Record> records = new ArrayList<>();
		for (Record record : RECORDS) {
			if (record.kind.equals(kind)) records.add(record);
		}
		return records;
	}

	public static synchronized void clear() {
		RECORDS.clear();
	}

	static void register(StandInServer server) {
		server.route("/log/", request -> {
			JSONObject fields;
			try {
				fields = new JSONObject(request.body);
			} catch (JSONException e) {
				return error(400, "JSON object body required");
			}
			synchronized (LogServer.class) {
				RECORDS.add(new Record(request.path.substring("/log/".length()), fields));
			}
			return ok(new JSONObject());
		});
	}
}
