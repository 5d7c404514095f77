// Stand-in for the Kochava tracker's Feature: keeps every event it receives in Feature.EVENTS.
package com.kochava.android.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Feature {
	/** Events received, in order: {app guid, event name, event data}. */
	public static final List<String[]> EVENTS = Collections.synchronizedList(new ArrayList<String[]>());

	private final String appGuid;

	public Feature(Context context, String appGuid) {
		this.appGuid = appGuid;
	}

	public void event(String eventName, String eventData) {
		EVENTS.add(new String[] { appGuid, eventName, eventData });
	}
}
