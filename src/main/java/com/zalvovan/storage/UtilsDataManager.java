package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences-backed storage of the device values Utils looks up: the advertising ID last
 * read and the limit-ad-tracking flag.
 */
public class UtilsDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Utils";
	public static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingID";
	public static final String KEY_LIMIT_AD_TRACKING = "ZalvovanS.IsLimitAdTrackingEnabled";

	private static SharedPreferences preferences;

	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void setAdvertisingId(Context context, String advertisingId) {
		if (context != null) {
			createPreference(context);

			SharedPreferences.Editor editor = preferences.edit();
			if (TextUtils.isEmpty(advertisingId)) {
				editor.remove(KEY_ADVERTISING_ID);
			} else {
				editor.putString(KEY_ADVERTISING_ID, advertisingId);
			}
			editor.commit();
		}
	}

	public static String getAdvertisingId(Context context) {
		if (context == null) {
			return null;
		}
		createPreference(context);
		return preferences.getString(KEY_ADVERTISING_ID, null);
	}

	/**
	 * The stored flag, false when none is stored. Nothing stores it yet: the advertising-ID
	 * lookup in Utils reads only the ID.
	 */
	public static boolean getIsLimitAdTrackingEnabled(Context context) {
		if (context == null) {
			return false;
		}
		createPreference(context);
		return preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false);
	}
}
