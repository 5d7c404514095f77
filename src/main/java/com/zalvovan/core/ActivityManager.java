package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the game's activity that the session was created with. Kits read it from here; null means
 * no session was created.
 */
public class ActivityManager {
    private Activity activity;

    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }

    private ActivityManager() {
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Null while no activity is kept.
     */
    public Context getApplicationContext() {
        return (activity == null) ? null : activity.getApplicationContext();
    }
}
