/*
 * Stores the log kit's version string in a private SharedPreferences file so that CommonLogManager
 * can tell when the kit version changes between runs.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LogDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Log";
    public static final String KEY_VERSION = "ZalvovanS.LogVersion";

    private static SharedPreferences preferences = null;

    // 데이터(설정값) 관리를 위한 프리퍼런스 생성 및 세팅
    static void createPreference(Context context) {
        // The preferences are opened once and cached statically; the context of later calls is
        // ignored.
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context != null) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();

            // An empty or null version deletes the key, so getVersion falls back to its default;
            // commit writes synchronously.
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            editor.commit();
        }
    }

    public static String getVersion(Context context) {
        String version = null;
        if (context != null) {
            createPreference(context);
            // Returns "1.0.0" when nothing is stored, and null when the context is null.
            version = preferences.getString(KEY_VERSION, "1.0.0");    // default = 1.0.0
        }

        return version;
    }
}
