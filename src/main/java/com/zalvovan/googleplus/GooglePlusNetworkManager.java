package com.zalvovan.googleplus;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Auth server requests of the GooglePlus kit.
 */
public class GooglePlusNetworkManager {
    private static final String TAG = "GooglePlusNetworkManager";

    /**
     * Maps the Google account id to the games id of the player on the auth server
     * (POST authUrl/google/mapping). The listener gets HttpAsyncTask's answer on the main thread.
     */
    public static void googleMapping(String authUrl, String playerId, String gameCode, String gameToken,
                                     String googleId, String gamesId,
                                     final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "googleMapping : " + playerId + ", " + gamesId);

        Map<String, String> params = new HashMap<String, String>();
        params.put("playerId", playerId);
        params.put("gameCode", gameCode);
        params.put("gameToken", gameToken);
        params.put("googleId", googleId);
        params.put("gamesId", gamesId);

        new HttpAsyncTask(authUrl + "/google/mapping", "POST").execute(params, listener);
    }
}
