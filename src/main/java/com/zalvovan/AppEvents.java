package com.zalvovan;

import android.net.Uri;

/**
 * Holds the game's listeners for rewards and deep links handed to the app.
 */
public class AppEvents {
    private static final String TAG = "AppEvents";

    public interface RewardListener {
        void onRewarded();
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    private static RewardListener rewardListener;
    private static DeepLinkListener deepLinkListener;

    /**
     * Replaces the previous listener; null removes it.
     */
    public static void setRewardListener(RewardListener listener) {
        Log.d(TAG, "setRewardListener : " + listener);
        rewardListener = listener;
    }

    public static void setDeepLinkListener(DeepLinkListener listener) {
        Log.d(TAG, "setDeepLinkListener : " + listener);
        deepLinkListener = listener;
    }
}
