package com.zalvovan.uiview.customersupport;

import com.zalvovan.Log;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CustomerSupportLog {
	private static final String TAG = CustomerSupportLog.class.getName();

	public static final int SDK_VERSION = 6;

	/**
	 * Sends the kit name, version and game code as one platform log entry, tagged with
	 * SDK_VERSION.
	 */
	public static void sendNewVersion(String kitName, String version, String gameCode) {
		Map<String, Object> descMap = new HashMap<>();
		descMap.put("kitName", kitName);
		descMap.put("version", version);
		descMap.put("gameCode", gameCode);
		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, descMap);
	}

	/**
	 * Notes that the consult page was opened. It stays in the device log: no platform log code is
	 * known for it.
	 */
	public static void showConsultView() {
		Log.i(TAG, "showConsultView");
	}
}
