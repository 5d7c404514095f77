// Stand-in for Google Analytics (Play services) GoogleAnalytics: the singleton that makes Trackers; nothing is dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		// nothing is dispatched here
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
