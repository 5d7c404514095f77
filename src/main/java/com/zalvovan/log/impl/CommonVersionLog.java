/*
 * Sends a platform log giving a kit's name, version and game code, tagged with SDK_VERSION and
 * type 1.
 */
package com.zalvovan.log.impl;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CommonVersionLog {

	public static final int SDK_VERSION = 6;

	public static void sendNewVersion(String kitName, String version, String gameCode) {
		Map<String, Object> descMap = new HashMap<String, Object>();
		descMap.put("kitName", kitName);
		descMap.put("version", version);
		descMap.put("gameCode", gameCode);
		// Type 1 is the new-version log type, the same value GooglePlusLog.NEW_VERSION uses.
		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, descMap);
	}
}
