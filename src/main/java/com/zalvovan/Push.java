package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Push settings of the signed-in player (all worlds and per world) and local notifications.
 * The push server requests come with the push issue; until then every call answers its listener
 * on the main thread with a "not available" failure.
 */
public class Push {
    private static final String TAG = "Push";

    /**
     * NONE means "not known / leave unchanged": PushNetwork leaves a NONE flag out of its request.
     */
    public enum AllowPushNotification {
        ON,
        OFF,
        NONE
    }

    public static class WorldAllowPushNotification {
        private String worldID;
        private AllowPushNotification notice;
        private AllowPushNotification game;
        private AllowPushNotification nightNotice;

        public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        public String getWorldID() {
            return worldID;
        }

        public AllowPushNotification getNotice() {
            return notice;
        }

        public AllowPushNotification getGame() {
            return game;
        }

        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }
    }

    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    public interface GetAllowPushNotificationListener {
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
    }

    public interface SetWorldsAllowPushNotificationListener {
        void onSet(Result result);
    }

    public interface GetWorldsAllowPushNotificationListener {
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList);
    }

    private static Result notAvailable(String api) {
        return new Result(196611, api + " is not available");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice, final SetAllowPushNotificationListener listener) {
        Log.d(TAG, "setAllowPushNotification : " + notice + ", " + game + ", " + nightNotice);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSet(notAvailable("setAllowPushNotification"));
                }
            }
        });
    }

    /**
     * A failure answers NONE for every flag, never null.
     */
    public static void getAllowPushNotification(final GetAllowPushNotificationListener listener) {
        Log.d(TAG, "getAllowPushNotification");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGet(notAvailable("getAllowPushNotification"), AllowPushNotification.NONE, AllowPushNotification.NONE, AllowPushNotification.NONE);
                }
            }
        });
    }

    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotificationList, final SetWorldsAllowPushNotificationListener listener) {
        Log.d(TAG, "setWorldsAllowPushNotification : " + (worldAllowPushNotificationList == null ? 0 : worldAllowPushNotificationList.size()));
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSet(notAvailable("setWorldsAllowPushNotification"));
                }
            }
        });
    }

    /**
     * A failure answers an empty list, never null.
     */
    public static void getWorldsAllowPushNotification(final GetWorldsAllowPushNotificationListener listener) {
        Log.d(TAG, "getWorldsAllowPushNotification");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGet(notAvailable("getWorldsAllowPushNotification"), new ArrayList<WorldAllowPushNotification>());
                }
            }
        });
    }

    /**
     * Schedules a notification showing message after sec seconds and returns its id, or -1 when
     * it was not scheduled. Local notifications come with the push issue: for now always -1.
     */
    public static int setLocalNotification(int sec, String message, int badge, String sound, Map<String, Object> extras) {
        Log.w(TAG, "setLocalNotification is not available");
        return -1;
    }

    /**
     * Returns true when the notification with this id was cancelled. For now always false.
     */
    public static boolean cancelLocalNotification(int notificationID) {
        Log.w(TAG, "cancelLocalNotification is not available : " + notificationID);
        return false;
    }
}
