/*
 * Keeps one Google Analytics tracker in static state. Initialize stores the context and, on that
 * Activity's UI thread, creates the tracker with the given dispatch period; Send and SetScreenName
 * then post event and screen-view hits through it on the same thread. Because the tracker is
 * assigned inside a posted Runnable, calls made before that Runnable has run find it null, log an
 * error and are dropped.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalytics
{
	private static String TAG = "GOOGLE_ANALYTICS";

	private static Tracker ms_tracker = null;

	private static Context ms_context = null;
	
	/**
	 * The stored context must be an Activity; while it is null the runnable is dropped without
	 * running.
	 */
	private static void _RunOnUiThread(Runnable runnable) {
		if (ms_context != null) {
			((Activity) ms_context).runOnUiThread(runnable);
		}
	}

	public static void Initialize(Context ctx, final String trackerId, final int localDispatchPeriod)
	{
		ms_context = ctx;
		_RunOnUiThread(new Runnable() {
			public void run() {
				com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(ms_context);
				if (analytics == null)
				{
					Log.e(TAG, "GoogleAnalytics.Initialize, analytics == null.");
					return;
				}
				analytics.setLocalDispatchPeriod(localDispatchPeriod);
				ms_tracker = analytics.newTracker(trackerId);
			}
		});
	}

	public static void Send(final String category, final String action, final String label, final long value)
	{
		if (ms_tracker == null)
		{
			Log.e(TAG, "GoogleAnalytics.Send, ms_tracker == null.");
			return;
		}

		_RunOnUiThread(new Runnable() {
			public void run() {
				ms_tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
			}
		});
	}

	public static void SetScreenName(final String screenName)
	{
		if (ms_tracker == null)
		{
			Log.e(TAG, "GoogleAnalytics.Send, ms_tracker == null.");
			return;
		}
		_RunOnUiThread(new Runnable() {
			public void run() {
				ms_tracker.setScreenName(screenName);
				ms_tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		});
		
	}
}
