package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences-backed storage for the last local notification id, so ids stay unique across
 * restarts of the app while alarms from an earlier run still wait.
 */
public class PushDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Push";
    public static final String KEY_LOCAL_NOTIFICATION_ID = "ZalvovanS.LocalNotificationID";

    public static synchronized int nextLocalNotificationID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        int notificationID = preferences.getInt(KEY_LOCAL_NOTIFICATION_ID, 0) + 1;
        preferences.edit().putInt(KEY_LOCAL_NOTIFICATION_ID, notificationID).commit();
        return notificationID;
    }
}
