package com.zalvovan.googleplus;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

/**
 * Auth server requests of the GooglePlus kit.
 */
public class GooglePlusNetworkManager {
    private static final String TAG = "GooglePlusNetworkManager";

    /**
     * Maps the Google account id to the games id of the player on the auth server. The request
     * comes with the google issue; until then the listener gets a "not available" failure and a
     * null body on the main thread.
     */
    public static void googleMapping(String authUrl, String playerId, String gameCode, String gameToken,
                                     String googleId, String gamesId,
                                     final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "googleMapping : " + playerId + ", " + gamesId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(new Result(196611, "googleMapping is not available"), null);
            }
        });
    }
}
