package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

/**
 * Device values for the game: the device key (the ANDROID_ID) and the time zone as logs carry it.
 */
public class Util {
    /**
     * "" while no session has given the SDK a context.
     */
    public static String getNMDeviceKey() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return (context == null) ? "" : Utils.getAndroidID(context);
    }

    public static String getTimeZone() {
        return Utils.getTimeZoneOnLog();
    }
}
