package com.zalvovan.core;

import com.zalvovan.log.impl.LogSender;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the game's logs and the SDK's own platform logs (a kit's new version and the like) to the
 * log server, each with the common log fields.
 */
public class LogImpl {
    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }

    private LogImpl() {
    }

    /**
     * The params with the log's ids and pcSeq on top, sent as a "game" record.
     */
    public void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> params) {
        Map<String, Object> fields = new HashMap<String, Object>();
        if (params != null) {
            fields.putAll(params);
        }
        fields.put("logId", logId);
        fields.put("logDetailId", logDetailId);
        fields.put("pcSeq", pcSeq);
        LogSender.send("game", fields);
    }

    /**
     * Sent as a "platform" record with the description as a JSON object under "logDesc".
     */
    public void sendPlatformLog(int sdkVersion, int logType, Map<String, Object> logDesc) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("sdkVersion", sdkVersion);
        fields.put("logType", logType);
        fields.put("logDesc", (logDesc == null) ? new HashMap<String, Object>() : logDesc);
        LogSender.send("platform", fields);
    }
}
