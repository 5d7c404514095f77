/*
 * Persists small forum WebView state in a private SharedPreferences file: a version string, and
 * per-URL entries whose value is a date. The preferences instance is created lazily and cached in
 * a static field, so the first non-null Context that reaches createPreference supplies it for the
 * rest of the process. Each save first prunes entries whose stored date is not today, always
 * keeping the version key.
 */
package com.zalvovan.forum.view.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ForumWebViewDataManager {
    static final String TAG = "ForumWebViewDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.ForumWebView";
    public static final String KEY_VERSION = SETTING_FILENAME + "Version";

    private static SharedPreferences preferences;
    /**
     * The public methods call this before touching preferences; once the instance exists, later
     * contexts are ignored.
     */
    static void createPreference(Context context) {
        if(preferences == null)
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    public static void setVersion(Context context, String value) {
        if(context == null)
            return;

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // An empty or null value removes the key, so getVersion then falls back to its default
        // "1.0.0".
        if(TextUtils.isEmpty(value))
            editor.remove(KEY_VERSION);
        else
            editor.putString(KEY_VERSION, value);

        editor.commit();
    }

    public static String getVersion(Context context) {
        if(context == null)
            return null;

        createPreference(context);

        String result = preferences.getString(KEY_VERSION, "1.0.0");
        return result;
    }

    public static void saveTransaction(Context context, JSONObject notShow) {
        if(context == null)
            return;

        // An empty JSON object is ignored. Otherwise a missing "date" or "url" field is stored as
        // an empty string through optString.
        if(notShow.length() <= 0)
            return;

        createPreference(context);

        // Pruning runs before the put, so the entry written now survives until the next save on a
        // different day.
        removeNotUse();

        String saveDate = notShow.optString("date");
        String url = notShow.optString("url");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(url, saveDate);
        editor.commit();
    }

    public static String loadTransactions(Context context, String url) {
        String result = "";
        if(true == TextUtils.isEmpty(url))
            return result;

        createPreference(context);
        // Returns the date saved for the URL, or "" when none was stored or the URL is empty.
        result = preferences.getString(url, "");

        return result;
    }

    // Removes every stored day entry whose date is not today; the kit version stays.
    private static void removeNotUse() {
        Map<String, ?> all = preferences.getAll();
        Iterator<String> iter = all.keySet().iterator();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date systemDate = new Date();
        String systemTime = format.format(systemDate);
        while(true == iter.hasNext()) {
            String key = iter.next();
            Object object = all.get(key);
            String value = null;
            // Non-string values are skipped and kept; only string entries are compared with
            // today's date.
            if(object != null && object instanceof String) {
                value = (String)object;
            } else {
                continue;
            }

            // Today's value is formatted as yyyyMMdd in the default locale, so stored dates only
            // match when written in that same form.
            if(true == value.equals(systemTime) || KEY_VERSION.equals(key))
                continue;

            System.out.println("Delete not use data");
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        }
    }
}
