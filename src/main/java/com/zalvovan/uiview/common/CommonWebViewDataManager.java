package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the "not show today" records of the common web view: page url to the day (yyyyMMdd) it
 * was hidden.
 */
public class CommonWebViewDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";

	private static SharedPreferences preferences;

	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void saveTransaction(Context context, JSONObject notShow) {
		if (context == null || notShow.length() <= 0) {
			return;
		}
		createPreference(context);

		removeNotUse();

		String saveDate = notShow.optString("date");
		String url = notShow.optString("url");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(url, saveDate);
		editor.commit();
	}

	/**
	 * The day the url was hidden, or "" when it was not.
	 */
	public static String loadTransactions(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		createPreference(context);
		return preferences.getString(url, "");
	}

	// Removes every record whose day is not today.
	private static void removeNotUse() {
		Map<String, ?> all = preferences.getAll();
		Iterator<String> iter = all.keySet().iterator();
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		SharedPreferences.Editor editor = preferences.edit();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = all.get(key);
			if (value instanceof String && !today.equals(value)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
