package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.util.Utils;

/**
 * Holds the settings behind com.zalvovan.Configuration. The game code is the manifest meta-data
 * GAME_CODE; the zone and the use-log flag are what the game set.
 */
public class ConfigurationImpl {
    public static final String GAME_CODE = "com.zalvovan.gameCode";

    private String zone;
    private boolean useLog;

    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }

    private ConfigurationImpl() {
    }

    /**
     * Null while no session has given the SDK a context, or when the manifest lacks the meta-data.
     */
    public String getGameCode() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return (context == null) ? null : Utils.getMetaDataString(context, GAME_CODE);
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return zone;
    }

    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }

    public boolean isUseLog() {
        return useLog;
    }
}
