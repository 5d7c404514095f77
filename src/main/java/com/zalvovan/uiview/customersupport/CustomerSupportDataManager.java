/*
 * Stores one version string in a private shared-preferences file and reads it back. Both methods
 * open the preferences handle once and cache it in a static field. With a null context, setVersion
 * does nothing and getVersion returns null.
 */
package com.zalvovan.uiview.customersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class CustomerSupportDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.CustomerSupport";
	public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";
	
	static final String TAG = "CustomerSupportDataManager";
	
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
			if (TextUtils.isEmpty(version)) {
				editor.remove(KEY_VERSION);
			} else {
				editor.putString(KEY_VERSION, version);
			}
			// commit writes synchronously, so a later getVersion sees the change at once. A null
			// or empty version removes the key, and getVersion then falls back to its default
			// "1.0.0.4000".
			editor.commit();
		}
	}

	public static String getVersion(Context context) {
		if (context == null) {
			return null;
		}
		createPreference(context);
		return preferences.getString(KEY_VERSION, "1.0.0.4000");
	}
}
