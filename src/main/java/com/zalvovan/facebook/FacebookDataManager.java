/*
 * Keeps one version string in a private preferences file: setVersion writes or clears it with a
 * synchronous commit, getVersion reads it back, and both open the preferences handle lazily before
 * use.
 */
package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences-backed storage for the version last recorded by FacebookImpl.
 */
public class FacebookDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Facebook";
	public static final String KEY_VERSION = "ZalvovanS.FacebookVersion";

	/**
	 * Opened once, from the first non-null context passed in, and reused by every later call.
	 */
	private static SharedPreferences preferences;

	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void setVersion(Context context, String version) {
		if (context != null) {
			createPreference(context);

			SharedPreferences.Editor editor = preferences.edit();
			// A null or empty version deletes the key instead of storing blank text, so later
			// reads fall back to the default.
			if (TextUtils.isEmpty(version)) {
				editor.remove(KEY_VERSION);
			} else {
				editor.putString(KEY_VERSION, version);
			}
			// commit writes before returning, on the calling thread.
			editor.commit();
		}
	}

	/**
	 * Null for a null context; otherwise "1.0.0" until a version is stored.
	 */
	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}
		createPreference(context);
		return preferences.getString(KEY_VERSION, "1.0.0");
	}
}
