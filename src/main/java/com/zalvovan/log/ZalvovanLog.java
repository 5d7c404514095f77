package com.zalvovan.log;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform log entries of the channels' social calls, tagged with SDK_VERSION and
 * LOG_TYPE_SOCIAL. Each entry names its call in "api" and carries the values it was given.
 */
public class ZalvovanLog {

	public static final int SDK_VERSION = 6;
	// Log type of these entries (type 1 is a kit's new version).
	public static final int LOG_TYPE_SOCIAL = 2;

	public static void getMyProfile(String channelCode) {
		send("getMyProfile", channelCode, null);
	}

	public static void getBuddyList(int buddyCount, int subCount, String channelCode) {
		Map<String, Object> desc = new HashMap<String, Object>();
		desc.put("buddyCount", buddyCount);
		desc.put("subCount", subCount);
		send("getBuddyList", channelCode, desc);
	}

	public static void getInviteList(String channelCode, int inviteCount) {
		Map<String, Object> desc = new HashMap<String, Object>();
		desc.put("inviteCount", inviteCount);
		send("getInviteList", channelCode, desc);
	}

	public static void getInviterList(String channelCode) {
		send("getInviterList", channelCode, null);
	}

	public static void deleteInviters(String channelCode) {
		send("deleteInviters", channelCode, null);
	}

	public static void postStory(String channelCode) {
		send("postStory", channelCode, null);
	}

	/**
	 * The map's entries are sent as they are, with "api" added.
	 */
	public static void sendFacebookDeepLinkLog(Map<String, Object> logDataMap) {
		send("facebookDeepLink", null, logDataMap);
	}

	/**
	 * A null channelCode is left out.
	 */
	private static void send(String api, String channelCode, Map<String, Object> values) {
		Map<String, Object> desc = new HashMap<String, Object>();
		if (values != null) {
			desc.putAll(values);
		}
		desc.put("api", api);
		if (channelCode != null) {
			desc.put("channelCode", channelCode);
		}
		LogImpl.getInstance().sendPlatformLog(SDK_VERSION, LOG_TYPE_SOCIAL, desc);
	}
}
