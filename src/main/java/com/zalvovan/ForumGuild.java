package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

/**
 * Forum lookups: the official cafe id, whether a guild exists and whether a community has news.
 * The forum server requests come with the forum issue; until then every call answers its
 * listener on the main thread with a "not available" failure.
 */
public class ForumGuild {
    private static final String TAG = "ForumGuild";

    public interface OfficialCafeIdListener {
        void onReceived(Result result, String cafeId);
    }

    public interface CheckGuildExistenceListener {
        void onReceived(Result result, boolean isGuild);
    }

    public interface IsNewsListener {
        void onReceived(Result result, int count, boolean isNews);
    }

    private static Result notAvailable(String api) {
        return new Result(196611, api + " is not available");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A failure answers an empty cafe id.
     */
    public static void officialCafeId(final OfficialCafeIdListener listener) {
        Log.d(TAG, "officialCafeId");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceived(notAvailable("officialCafeId"), "");
                }
            }
        });
    }

    public static void checkGuildExistence(final String guildId, final CheckGuildExistenceListener listener) {
        Log.d(TAG, "checkGuildExistence : " + guildId);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceived(notAvailable("checkGuildExistence"), false);
                }
            }
        });
    }

    public static void isNews(final ForumCommunityType communityType, final String characterId, final IsNewsListener listener) {
        Log.d(TAG, "isNews : " + communityType + ", " + characterId);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceived(notAvailable("isNews"), 0, false);
                }
            }
        });
    }
}
