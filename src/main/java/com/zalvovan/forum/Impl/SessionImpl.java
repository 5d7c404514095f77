package com.zalvovan.forum.Impl;

import android.text.TextUtils;

import com.zalvovan.Configuration;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * The forum's view of the SDK session: the cookies the forum pages read to know the player.
 */
public class SessionImpl {
    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    /**
     * Throws IllegalStateException before sign-in (no player id or game token) and
     * InvalidParameterException when no game code is configured.
     */
    public void checkCookie() {
        com.zalvovan.core.SessionImpl session = com.zalvovan.core.SessionImpl.getInstance();
        if (TextUtils.isEmpty(session.getPlayerID()) || TextUtils.isEmpty(session.getGameToken())) {
            throw new IllegalStateException("not signed in: playerId or gameToken is empty");
        }
        if (TextUtils.isEmpty(Configuration.getGameCode())) {
            throw new InvalidParameterException("gameCode is empty");
        }
    }

    /**
     * Cookie name to value: the session's common cookies, read at each call.
     */
    public Map<String, String> getCookie() {
        return com.zalvovan.core.SessionImpl.getInstance().getCommonCookies();
    }
}
