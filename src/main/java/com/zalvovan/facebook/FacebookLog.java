/*
 * Puts the kit name, version and game code into a map and sends it as one platform log through
 * LogImpl, tagged with SDK_VERSION.
 */
package com.zalvovan.facebook;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class FacebookLog {
    public static final int SDK_VERSION = 6;

    /**
     * Sends a platform log about a new kit version.
     */
    public static void sendNewVersion(String kitName, String kitVersion, String gameCode) {
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", kitVersion);
        logDesc.put("gameCode", gameCode);
        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
