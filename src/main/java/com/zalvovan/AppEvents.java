package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the game's listeners for rewards and deep links handed to the app. The session hands each
 * link it gets to onDeepLink: a reward link (authority app.event.manager, as the forum builds it
 * with ForumWebViewDeepLinkManager.getRewardedUri) goes to the reward listener, any other link to
 * the deep link listener.
 */
public class AppEvents {
    private static final String TAG = "AppEvents";

    private static final String REWARD_AUTHORITY = "app.event.manager";

    public interface RewardListener {
        void onRewarded();
    }

    public interface DeepLinkListener {
        void onDeepLink(Uri uri);
    }

    private static RewardListener rewardListener;
    private static DeepLinkListener deepLinkListener;

    /** A link that came before any deep link listener was set (the app started with it). */
    private static Uri pendingDeepLink;

    /**
     * Replaces the previous listener; null removes it.
     */
    public static void setRewardListener(RewardListener listener) {
        Log.d(TAG, "setRewardListener : " + listener);
        rewardListener = listener;
    }

    /**
     * Replaces the previous listener; null removes it. A link kept while no listener was set is
     * handed to the new one on the UI thread.
     */
    public static void setDeepLinkListener(final DeepLinkListener listener) {
        Log.d(TAG, "setDeepLinkListener : " + listener);
        deepLinkListener = listener;
        if (listener != null && pendingDeepLink != null) {
            final Uri uri = pendingDeepLink;
            pendingDeepLink = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeepLink(uri);
                }
            });
        }
    }

    /**
     * A link the session got (a new intent, or the one the app started with).
     */
    public static void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink : " + uri);
        if (REWARD_AUTHORITY.equals(uri.getAuthority())) {
            if (rewardListener != null) {
                rewardListener.onRewarded();
            } else {
                Log.w(TAG, "reward link without a reward listener");
            }
        } else if (deepLinkListener != null) {
            deepLinkListener.onDeepLink(uri);
        } else {
            pendingDeepLink = uri;
        }
    }
}
