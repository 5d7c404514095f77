package com.zalvovan;

import com.zalvovan.core.LogImpl;

import java.util.Map;

/**
 * The SDK's log output: prints through android.util.Log only while Configuration's use-log
 * setting is on. sendGameLog hands a game log record on to LogImpl.
 */
public class Log {
	private static final String TAG = "ZalvovanS";

	public static void d(String tag, String message) {
		if (Configuration.isUseLog()) {
			android.util.Log.d(tag, String.valueOf(message));
		}
	}

	public static void e(String tag, String message) {
		if (Configuration.isUseLog()) {
			android.util.Log.e(tag, String.valueOf(message));
		}
	}

	public static void i(String tag, String message) {
		if (Configuration.isUseLog()) {
			android.util.Log.i(tag, String.valueOf(message));
		}
	}

	public static void v(String tag, String message) {
		if (Configuration.isUseLog()) {
			android.util.Log.v(tag, String.valueOf(message));
		}
	}

	public static void w(String tag, String message) {
		if (Configuration.isUseLog()) {
			android.util.Log.w(tag, String.valueOf(message));
		}
	}

	/**
	 * An SDK API was called, with a description of its parameters.
	 */
	public static void APICalled(String api, String parameters) {
		d(TAG, "[API called] " + api + "\n" + parameters);
	}

	/**
	 * An SDK API answers its caller, with a description of the answer.
	 */
	public static void APICallback(String callback, String description) {
		d(TAG, "[API callback] " + callback + "\n" + description);
	}

	/**
	 * Hands one game log record (its ids, pcSeq and params) to LogImpl, which sends it with the
	 * common log fields; dropped when there is no session.
	 */
	public static void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> params) {
		if (Session.getInstance() == null) {
			d(TAG, "sendGameLog dropped: no session");
			return;
		}

		LogImpl.getInstance().sendGameLog(logId, logDetailId, pcSeq, params);
	}
}
