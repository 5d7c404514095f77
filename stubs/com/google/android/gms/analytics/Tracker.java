// Stand-in for Google Analytics (Play services) Tracker: keeps every hit it is sent in Tracker.HITS.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	/** Hits sent by any tracker, each with its tracker's fields (&tid, &cd) merged in. */
	public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		HITS.add(hit);
	}
}
