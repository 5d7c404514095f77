package net.zalvovan.m.billing.raven.helper;

import com.zalvovan.Configuration;
import com.zalvovan.core.SessionImpl;

/**
 * The SDK session's player and game, "" when there is none yet.
 */
public class NmsUtility {
	public static String getPlayerID() {
		String pid = SessionImpl.getInstance().getPlayerID();
		return pid == null ? "" : pid;
	}

	public static String getGameCode() {
		String code = Configuration.getGameCode();
		return code == null ? "" : code;
	}
}
