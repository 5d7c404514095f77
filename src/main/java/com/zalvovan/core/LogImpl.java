package com.zalvovan.core;

import com.zalvovan.Log;

import java.util.Map;

/**
 * Sends the SDK's own platform logs (a kit's new version and the like).
 */
public class LogImpl {
    private static final String TAG = LogImpl.class.getName();

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }

    private LogImpl() {
    }

    /**
     * Not sent yet: sending platform logs to the log server comes with the log kit's issue. Until
     * then the log is dropped and only noted here.
     */
    public void sendPlatformLog(int sdkVersion, int logType, Map<String, Object> logDesc) {
        Log.d(TAG, "platform log not sent (sdkVersion " + sdkVersion + ", type " + logType + "): " + logDesc);
    }
}
