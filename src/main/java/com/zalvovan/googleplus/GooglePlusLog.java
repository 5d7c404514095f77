package com.zalvovan.googleplus;

import com.google.android.gms.games.stats.PlayerStats;
import com.zalvovan.core.LogImpl;
import com.zalvovan.log.ZalvovanLog;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusLog {
    public static final int SDK_VERSION = 6;
    public static final int NEW_VERSION = 1;
    public static final int PLAYER_STATS = 2;

    /**
     * Sends a platform log about a new kit version.
     */
    public static void sendNewVersion(String kitName, String kitVersion, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", kitVersion);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, NEW_VERSION, logDesc);
    }

    /**
     * Same profile log as the other channels, with this channel's code.
     */
    public static void getMyProfile(String channelCode) {
        ZalvovanLog.getMyProfile(channelCode);
    }

    /**
     * Sends the Play Games statistics of the signed-in player as a platform log.
     */
    public static void playerStats(PlayerStats stats) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("daysSinceLastPlayed", stats.getDaysSinceLastPlayed());
        logDesc.put("numberOfSessions", stats.getNumberOfSessions());
        logDesc.put("churnProbability", stats.getChurnProbability());
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, PLAYER_STATS, logDesc);
    }
}
