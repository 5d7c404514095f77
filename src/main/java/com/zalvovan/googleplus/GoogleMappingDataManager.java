package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences-backed record of the Google games ids already mapped on the auth server, and
 * of whether a mapping was completed on this device.
 */
public class GoogleMappingDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";
    public static final String KEY_MAPPING_PREFIX = "ZalvovanS.GoogleMapping.";
    public static final String KEY_AUTO_SIGN_CHECK = "ZalvovanS.GoogleMappingAutoSignCheck";

    private static SharedPreferences preferences;

    static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void saveMapping(Context context, String gamesId) {
        if (context != null && gamesId != null) {
            createPreference(context);
            preferences.edit().putBoolean(KEY_MAPPING_PREFIX + gamesId, true).commit();
        }
    }

    /**
     * True when saveMapping stored this games id; false for a null context or id.
     */
    public static boolean loadMapping(Context context, String gamesId) {
        if (context == null || gamesId == null) {
            return false;
        }
        createPreference(context);
        return preferences.getBoolean(KEY_MAPPING_PREFIX + gamesId, false);
    }

    public static void saveAutoSignCheck(Context context) {
        if (context != null) {
            createPreference(context);
            preferences.edit().putBoolean(KEY_AUTO_SIGN_CHECK, true).commit();
        }
    }

    public static boolean loadAutoSignCheck(Context context) {
        if (context == null) {
            return false;
        }
        createPreference(context);
        return preferences.getBoolean(KEY_AUTO_SIGN_CHECK, false);
    }
}
