package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forum lookups: the official cafe id, whether a guild exists and whether a community has news.
 * Each asks the forum server (ConfigurationImpl.getForumServerURL()) and answers its listener on
 * the main thread: before sign-in 196609, an unreachable server 65539, a refusal 65538, an answer
 * that cannot be read 196613.
 */
public class ForumGuild {
    private static final String TAG = "ForumGuild";

    private static final int SERVER_ERROR = 65538;
    private static final int JSON_ERROR = 196613;

    public interface OfficialCafeIdListener {
        void onReceived(Result result, String cafeId);
    }

    public interface CheckGuildExistenceListener {
        void onReceived(Result result, boolean isGuild);
    }

    public interface IsNewsListener {
        void onReceived(Result result, int count, boolean isNews);
    }

    /** How a request's answer is handed on: the result, and the server's JSON when it succeeded. */
    private interface Answer {
        void onAnswer(Result result, JSONObject json);
    }

    /**
     * GET forumServerUrl + path with the game code and params. The forum knows the player only
     * after sign-in, so before it no request is made.
     */
    private static void request(final String api, String path, Map<String, Object> params, final Answer answer) {
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            final Result result = new Result(Result.NOT_READY, api + ": not signed in");
            Log.e(TAG, result.getMessage());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    answer.onAnswer(result, null);
                }
            });
            return;
        }

        params.put("gameCode", Configuration.getGameCode());
        String url = ConfigurationImpl.getInstance().getForumServerURL() + path;
        new HttpAsyncTask(url, "GET").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                JSONObject json = null;
                if (result.isSuccess()) {
                    try {
                        json = new JSONObject(resultData);
                        if (json.optInt("code", -1) != 0) {
                            result = new Result(SERVER_ERROR, json.optString("message", api + " refused"));
                        }
                    } catch (JSONException e) {
                        result = new Result(JSON_ERROR, String.valueOf(e.getMessage()));
                    }
                }
                Log.d(TAG, api + " : " + result);
                answer.onAnswer(result, json);
            }
        });
    }

    /**
     * A failure answers an empty cafe id.
     */
    public static void officialCafeId(final OfficialCafeIdListener listener) {
        Log.d(TAG, "officialCafeId");
        request("officialCafeId", "/cafes/official", new HashMap<String, Object>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject json) {
                String cafeId = result.isSuccess() ? json.optString("cafeId") : "";
                if (listener != null) {
                    listener.onReceived(result, cafeId);
                }
            }
        });
    }

    public static void checkGuildExistence(final String guildId, final CheckGuildExistenceListener listener) {
        Log.d(TAG, "checkGuildExistence : " + guildId);
        request("checkGuildExistence", "/guilds/" + Uri.encode(String.valueOf(guildId)), new HashMap<String, Object>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject json) {
                boolean isGuild = result.isSuccess() && json.optBoolean("exists");
                if (listener != null) {
                    listener.onReceived(result, isGuild);
                }
            }
        });
    }

    /**
     * News of the official cafe, or of the guild the character belongs to; there is news when the
     * server counts at least one.
     */
    public static void isNews(final ForumCommunityType communityType, final String characterId, final IsNewsListener listener) {
        Log.d(TAG, "isNews : " + communityType + ", " + characterId);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("communityType", communityType);
        params.put("characterId", characterId);
        request("isNews", "/news", params, new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject json) {
                int count = result.isSuccess() ? json.optInt("count") : 0;
                if (listener != null) {
                    listener.onReceived(result, count, count > 0);
                }
            }
        });
    }
}
