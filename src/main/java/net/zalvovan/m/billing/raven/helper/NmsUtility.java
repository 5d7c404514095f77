package net.zalvovan.m.billing.raven.helper;

import com.zalvovan.Configuration;
import com.zalvovan.core.SessionImpl;

/**
 * The SDK session's player and game, "" when there is none yet.
 */
public class NmsUtility {
	public static String getPlayerID() {
		try {
			SessionImpl session = SessionImpl.getInstance();
			String pid = session == null ? null : session.getPlayerID();
			return pid == null ? "" : pid;
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static String getGameCode() {
		try {
			String code = Configuration.getGameCode();
			return code == null ? "" : code;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
