package com.zalvovan;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.push.impl.LocalNotificationReceiver;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push settings of the signed-in player (all worlds and per world) and local notifications.
 * The settings go to the push servers of the session's URL table ("pushUrl", and "columbusPushUrl"
 * for the worlds) under this device's registration id from the push messaging service and the
 * player as user key. Every listener is answered on the UI thread; without a signed-in session or
 * a registration id the answer is a "not ready" failure (196609).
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

    /** Keys of the session's URL table. */
    public static final String PUSH_URL = "pushUrl";
    public static final String COLUMBUS_PUSH_URL = "columbusPushUrl";

    private static final int JSON_ERROR = 196613;

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String registrationId() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * True when the session is signed in, has the URL under urlKey and the device has a
     * registration id; otherwise answer is told the request is not ready.
     */
    private static boolean ready(String api, String urlKey, HttpAsyncTask.HttpAsyncTaskListener answer) {
        SessionImpl session = SessionImpl.getInstance();
        if (session.getUrl(urlKey) == null || session.getPlayerID() == null || registrationId() == null) {
            Log.e(TAG, api + " is not ready");
            answer.onReceive(new Result(Result.NOT_READY, api + " is not ready"), null);
            return false;
        }
        return true;
    }

    /** A NONE flag is left out, as PushNetwork.postAllowPush does. */
    private static void putFlag(Map<String, Object> map, String key, AllowPushNotification flag) {
        if (AllowPushNotification.NONE != flag) {
            map.put(key, flag == AllowPushNotification.ON);
        }
    }

    /** A flag the answer leaves out is NONE. */
    private static AllowPushNotification flag(JSONObject json, String key) {
        if (!json.has(key)) {
            return AllowPushNotification.NONE;
        }
        return json.optBoolean(key) ? AllowPushNotification.ON : AllowPushNotification.OFF;
    }

    public static void setAllowPushNotification(AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice, final SetAllowPushNotificationListener listener) {
        Log.APICalled("setAllowPushNotification", notice + ", " + game + ", " + nightNotice);
        HttpAsyncTask.HttpAsyncTaskListener answer = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, String resultData) {
                Log.APICallback("setAllowPushNotification", result.toString());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSet(result);
                        }
                    }
                });
            }
        };
        if (!ready("setAllowPushNotification", PUSH_URL, answer)) {
            return;
        }
        SessionImpl session = SessionImpl.getInstance();
        PushNetwork.postAllowPush(session.getUrl(PUSH_URL), registrationId(), notice, game, nightNotice,
                session.getPlayerID(), session.getGameToken(),
                Utils.getAppVersion(ActivityManager.getInstance().getApplicationContext()), answer);
    }

    /**
     * A failure answers NONE for every flag, never null.
     */
    public static void getAllowPushNotification(final GetAllowPushNotificationListener listener) {
        Log.APICalled("getAllowPushNotification", "");
        HttpAsyncTask.HttpAsyncTaskListener answer = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                JSONObject json = new JSONObject();
                if (result.isSuccess()) {
                    try {
                        json = new JSONObject(resultData);
                    } catch (JSONException e) {
                        result = new Result(JSON_ERROR, String.valueOf(e.getMessage()));
                    }
                }
                final Result finalResult = result;
                final JSONObject flags = json;
                Log.APICallback("getAllowPushNotification", result.toString());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(finalResult, flag(flags, "allowNoticePush"), flag(flags, "allowGamePush"), flag(flags, "allowNightNoticePush"));
                        }
                    }
                });
            }
        };
        if (!ready("getAllowPushNotification", PUSH_URL, answer)) {
            return;
        }
        SessionImpl session = SessionImpl.getInstance();
        PushNetwork.getAllowPush(session.getUrl(PUSH_URL), registrationId(), session.getPlayerID(), answer);
    }

    /**
     * Sends {"worlds": [{"worldId", "allowNoticePush", "allowGamePush", "allowNightNoticePush"}]},
     * leaving out a NONE flag as postAllowPush does.
     */
    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotificationList, final SetWorldsAllowPushNotificationListener listener) {
        Log.APICalled("setWorldsAllowPushNotification", String.valueOf(worldAllowPushNotificationList == null ? 0 : worldAllowPushNotificationList.size()));
        HttpAsyncTask.HttpAsyncTaskListener answer = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, String resultData) {
                Log.APICallback("setWorldsAllowPushNotification", result.toString());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSet(result);
                        }
                    }
                });
            }
        };
        if (!ready("setWorldsAllowPushNotification", COLUMBUS_PUSH_URL, answer)) {
            return;
        }
        List<Object> worlds = new ArrayList<Object>();
        if (worldAllowPushNotificationList != null) {
            for (WorldAllowPushNotification world : worldAllowPushNotificationList) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("worldId", world.getWorldID());
                putFlag(map, "allowNoticePush", world.getNotice());
                putFlag(map, "allowGamePush", world.getGame());
                putFlag(map, "allowNightNoticePush", world.getNightNotice());
                worlds.add(map);
            }
        }
        Map<String, Object> allowMap = new HashMap<String, Object>();
        allowMap.put("worlds", worlds);
        PushNetwork.postWorldsAllowPush(SessionImpl.getInstance().getUrl(COLUMBUS_PUSH_URL), registrationId(), allowMap, answer);
    }

    /**
     * A failure answers an empty list, never null.
     */
    public static void getWorldsAllowPushNotification(final GetWorldsAllowPushNotificationListener listener) {
        Log.APICalled("getWorldsAllowPushNotification", "");
        HttpAsyncTask.HttpAsyncTaskListener answer = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                final List<WorldAllowPushNotification> list = new ArrayList<WorldAllowPushNotification>();
                if (result.isSuccess()) {
                    try {
                        JSONArray worlds = new JSONObject(resultData).getJSONArray("worlds");
                        for (int i = 0; i < worlds.length(); i++) {
                            JSONObject world = worlds.getJSONObject(i);
                            list.add(new WorldAllowPushNotification(world.getString("worldId"), flag(world, "allowNoticePush"),
                                    flag(world, "allowGamePush"), flag(world, "allowNightNoticePush")));
                        }
                    } catch (JSONException e) {
                        result = new Result(JSON_ERROR, String.valueOf(e.getMessage()));
                        list.clear();
                    }
                }
                final Result finalResult = result;
                Log.APICallback("getWorldsAllowPushNotification", result.toString());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onGet(finalResult, list);
                        }
                    }
                });
            }
        };
        if (!ready("getWorldsAllowPushNotification", COLUMBUS_PUSH_URL, answer)) {
            return;
        }
        PushNetwork.getWorldAllowPush(SessionImpl.getInstance().getUrl(COLUMBUS_PUSH_URL), registrationId(), answer);
    }

    /** The alarm's PendingIntent: its one-shot and immutable flags are part of what finds it again. */
    private static PendingIntent localNotificationIntent(Context context, int notificationID, Intent intent, int flags) {
        flags |= PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, notificationID, intent, flags);
    }

    /**
     * Schedules a notification showing message after sec seconds and returns its id, or -1 when
     * it was not scheduled (no activity yet). LocalNotificationReceiver posts it with badge as its
     * number; extras go with the intent that opens the game from it. The sound names a file the
     * game ships in its own build: none is here, so the notification plays the default sound.
     */
    public static int setLocalNotification(int sec, String message, int badge, String sound, Map<String, Object> extras) {
        Log.APICalled("setLocalNotification", sec + ", " + message + ", " + badge + ", " + sound);
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "setLocalNotification is not ready");
            return -1;
        }
        int notificationID = PushDataManager.nextLocalNotificationID(context);
        Bundle bundle = new Bundle();
        if (extras != null) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        Intent intent = LocalNotificationReceiver.intent(context, notificationID)
                .putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, message)
                .putExtra(LocalNotificationReceiver.EXTRA_BADGE, badge)
                .putExtra(LocalNotificationReceiver.EXTRA_EXTRAS, bundle);
        PendingIntent operation = localNotificationIntent(context, notificationID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sec * 1000L, operation);
        return notificationID;
    }

    /**
     * Cancels the notification with this id (its alarm, and the notification if it is shown).
     * As ZalvovanS.CancelLocalPushNotification reads it, true means it failed: no alarm with this
     * id was waiting; false means it was cancelled.
     */
    public static boolean cancelLocalNotification(int notificationID) {
        Log.APICalled("cancelLocalNotification", String.valueOf(notificationID));
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return true;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
        PendingIntent operation = localNotificationIntent(context, notificationID,
                LocalNotificationReceiver.intent(context, notificationID), PendingIntent.FLAG_NO_CREATE);
        if (operation == null) {
            return true;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        operation.cancel();
        return false;
    }
}
