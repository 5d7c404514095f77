package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the app's shared preferences; a null name means the library's own file.
 */
public class PreferencesManager {
	private static final String DEFAULT_NAME = "net.zalvovan.m.billing.raven";

	private static SharedPreferences get(Context context, String name) {
		return context.getSharedPreferences(name == null ? DEFAULT_NAME : name, Context.MODE_PRIVATE);
	}

	/** Null when the key is absent. */
	public static String read(Context context, String name, String key) {
		return get(context, name).getString(key, null);
	}

	public static void update(Context context, String name, String key, String value) {
		get(context, name).edit().putString(key, value).apply();
	}

	public static void clear(Context context, String name, String key) {
		get(context, name).edit().remove(key).apply();
	}
}
