/*
 * Builds the push server's HTTP requests. Each public method assembles either a string map (GET
 * calls) or a JSONObject (POST and DELETE calls), picks the endpoint under the given base URL,
 * adds headers and hands the body and the caller's listener to HttpAsyncTask, so the response
 * arrives later through that listener. The service code comes from Configuration.getGameCode() in
 * every push request except postMessagesInGame, which takes a gameCode argument. Methods that
 * build JSON report a JSONException through the listener with code 196613 and send nothing.
 * getBitmap keeps a file cache in the app's files directory: it reads a saved image first and
 * otherwise downloads and saves it through requestBitmap.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {

    private static final String LOG_TAG = "ZalvovanS.Push";

    /**
     * Receives 0 and the image on success, or -1 and null when the download fails; getBitmap also
     * reports 0 for a cache hit.
     */
    public interface GetBitmapListener {
        void onGet(int errorCode, Bitmap bitmap);
    }

    /**
     * Queries the current allow flags for one registration; the three values travel as a String
     * map, the form HttpAsyncTask takes for this GET request.
     */
    public static void getAllowPush(String pushURL, String registrationId, String userKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("serviceCode", Configuration.getGameCode());
        params.put("registrationId", registrationId);
        params.put("userKey", userKey);

        String url = String.format("%s/v1/push/allow", pushURL);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d(LOG_TAG, "getAllowPush");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Looks up the v3 device record for deviceKey. The channel code is the string "100" here
     * because the map holds only strings, while the JSON bodies of deleteDevicesV3 and
     * postDevicesV3 send it as the integer 100.
     */
    public static void getDevicesV3(String pushUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceKey", deviceKey);
        params.put("serviceCode", Configuration.getGameCode());
        params.put("channelCode", "100");

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d(LOG_TAG, "getDevicesV3");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    public static void deleteDevicesV3(String pushUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // The body nests the three keys under pushInformation, e.g.
        // {"pushInformation":{"serviceCode":...,"channelCode":100,"deviceKey":...}}, the same
        // wrapper postDevicesV3 fills with more fields.
        JSONObject jsonObject = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", deviceKey);
            jsonObject.put("pushInformation", pushInformation);
        } catch (JSONException e) {
            e.printStackTrace();
            Result nmError = new Result(196613, e.getMessage());
            httpAsyncTaskListener.onReceive(nmError, null);
            return;
        }

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "DELETE");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        Log.d(LOG_TAG, "deleteDevicesV3");
        httpAsyncTask.execute(jsonObject, httpAsyncTaskListener);
    }

    public static void postAllowPush(String pushURL,
                                     String registrationId,
                                     Push.AllowPushNotification allowNoticePush,
                                     Push.AllowPushNotification allowGamePush,
                                     Push.AllowPushNotification allowNightNoticePush,
                                     String userKey,
                                     String pushNetworkToken,
                                     String pushNetworkGameVersion,
                                     HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        JSONObject params = new JSONObject();

        try {
            params.put("serviceCode", Configuration.getGameCode());
            params.put("registrationId", registrationId);
            params.put("userKey", userKey);

            // Each flag is three-state: NONE leaves the key out of the body, ON sends true and any
            // other value sends false. For example, ON, NONE and a third value give
            // {"allowNoticePush":true,"allowNightNoticePush":false} besides the three fixed keys.
            if (Push.AllowPushNotification.NONE != allowNoticePush)
                params.put("allowNoticePush", (allowNoticePush == Push.AllowPushNotification.ON));
            if (Push.AllowPushNotification.NONE != allowGamePush)
                params.put("allowGamePush", (allowGamePush == Push.AllowPushNotification.ON));
            if (Push.AllowPushNotification.NONE != allowNightNoticePush)
                params.put("allowNightNoticePush", (allowNightNoticePush == Push.AllowPushNotification.ON));

        } catch (JSONException e) {
            e.printStackTrace();
            Result nmError = new Result(196613, e.getMessage());
            httpAsyncTaskListener.onReceive(nmError, null);
            return;
        }

        String url = String.format("%s/v1/push/allow", pushURL);

        // Unlike the GET calls, this update carries the caller's token and game version as the
        // gameToken and gameVersion headers.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", pushNetworkToken);
        httpAsyncTask.addHeader("gameVersion", pushNetworkGameVersion);
        Log.d(LOG_TAG, "postAllowPush");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Reads per-world allow flags: the game code goes into the path, and only registrationId and
     * the fixed OS marker "A" go in the parameter map.
     */
    public static void getWorldAllowPush(String columbusPushURL, String registrationId, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("registrationId", registrationId);
        params.put("deviceOs", "A");

        String url = String.format("%s/device/v1/pushAllow/world/%s", columbusPushURL, Configuration.getGameCode());

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d(LOG_TAG, "getWorldAllowPush");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    public static void postWorldsAllowPush(String columbusPushURL,
                                           String registrationId,
                                           Map<String, Object> allowMap,
                                           HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        // Utils.toJSON converts the caller's map; the cast requires it to return a JSONObject for
        // a Map, otherwise a ClassCastException is thrown before any request is made.
        JSONObject allowsJson = (JSONObject) Utils.toJSON(allowMap);

        // Here the OS marker and registrationId are written into the URL's query string by
        // String.format, and the JSON body holds only the allow map.
        String url = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", columbusPushURL, Configuration.getGameCode(), registrationId);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d(LOG_TAG, "postWorldsAllowPush");
        httpAsyncTask.execute(allowsJson, httpAsyncTaskListener);
    }

    public static void postDevicesV3(String pushUrl,
                                     String registrationId,
                                     String deviceKey,
                                     int pushAllowFlag,
                                     String userKey,
                                     String pushNetworkToken,
                                     String pushNetworkGameVersion,
                                     String operateType,
                                     String worldID,
                                     HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // pushServiceType is fixed at 0 and pushAllowFlag is sent as the int the caller passes,
        // with registrationId under the key pushRegistrationID.
        JSONObject jsonObject = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", deviceKey);
            pushInformation.put("pushServiceType", 0);
            pushInformation.put("pushAllowFlag", pushAllowFlag);
            pushInformation.put("pushRegistrationID", registrationId);
            pushInformation.put("userKey", userKey);
            pushInformation.put("operateType", operateType);
            jsonObject.put("pushInformation", pushInformation);

        } catch (JSONException e) {
            e.printStackTrace();
            Result nmError = new Result(196613, e.getMessage());
            httpAsyncTaskListener.onReceive(nmError, null);
            return;
        }

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", pushNetworkToken);
        httpAsyncTask.addHeader("gameVersion", pushNetworkGameVersion);
        // The NMWorld header is added only for a non-null worldID, so requests without a world
        // carry no such header.
        if (worldID != null) {
            httpAsyncTask.addHeader("NMWorld", worldID);
        }
        Log.d(LOG_TAG, "postDevicesV3");
        httpAsyncTask.execute(jsonObject, httpAsyncTaskListener);
    }


    public static void postMessagesInGame(String pushUrl,
                                          String gameCode,
                                          Map<String, Object> params,
                                          String pushNetworkToken,
                                          HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        // senderType 0 and channelCode 100 are fixed. Every other field is copied from params only
        // when its key is present, so an empty map yields a body with just senderType, channelCode
        // and serviceCode.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderType", 0);
            jsonObject.put("channelCode", 100);
            jsonObject.put("serviceCode", gameCode);

            if (params.containsKey("userKey")) {
                jsonObject.put("userKey", params.get("userKey"));
            }
            if (params.containsKey("message")) {
                // The message value must be a String holding a JSON object; text that does not
                // parse throws JSONException and ends in the 196613 error callback.
                String message = (String) params.get("message");
                JSONObject payload = new JSONObject(message);
                jsonObject.put("payload", payload);
            }
            if (params.containsKey("to")) {
                String tos = (String) params.get("to");
                // Spaces are stripped before splitting, so "u1, u2 ,u3" becomes ["u1","u2","u3"].
                // String.split drops trailing empties, so "u1,u2," gives two entries, while an
                // empty string gives one empty entry.
                tos = tos.replace(" ", "");
                String[] to = tos.split(",");

                JSONArray jsonArray = new JSONArray();
                for (String s : to) {
                    jsonArray.put(s);
                }

                jsonObject.put("targetUserList", jsonArray);
            }
            if (params.containsKey("reserveDate")) {
                jsonObject.put("reserveDate", params.get("reserveDate"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Result nmError = new Result(196613, e.getMessage());
            httpAsyncTaskListener.onReceive(nmError, null);
            return;
        }

        String url = String.format("%s/v2/messages/ingame", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", pushNetworkToken);
        Log.d(LOG_TAG, "postMessagesInGame");
        httpAsyncTask.execute(jsonObject, httpAsyncTaskListener);
    }

    /**
     * Writes the bitmap as PNG into the app's files directory under filename, replacing any
     * earlier file of that name; PNG is lossless, so the quality value 100 does not change the
     * output. Any exception is printed and swallowed, so the caller never learns that a save
     * failed.
     */
    private static void saveBitmapToFile(Context context, String filename, Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), filename);
            OutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result nmError, Bitmap bitmap) {
                // On success the image is saved before the listener sees it, so the next getBitmap
                // for the same URL finds the file; the caller still gets 0 even if that save
                // failed.
                if (nmError.isSuccess()) {
                    // The cache name is the text after the last slash: for ".../img/banner.png"
                    // that is "banner.png", and a URL with no slash yields the whole string
                    // because lastIndexOf returns -1.
                    int beginIndex = url.lastIndexOf('/');
                    String filename = url.substring(beginIndex + 1);
                    saveBitmapToFile(context, filename, bitmap);
                    getBitmapListener.onGet(0, bitmap);

                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }

    /**
     * Derives the same file name as requestBitmap, so two URLs ending in the same segment share
     * one cache file.
     */
    public static void getBitmap(Context context, String url, GetBitmapListener getBitmapListener) {
        int beginIndex = url.lastIndexOf('/');
        String filename = url.substring(beginIndex + 1);
        File file = new File(context.getFilesDir(), filename);

        // On a cache hit the listener runs synchronously, before getBitmap returns, with code 0.
        // decodeFile returns null for an unreadable file, and that null is still reported with 0.
        // On a miss the result arrives later through the download callback.
        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename, options);
            getBitmapListener.onGet(0, bitmap);

        } else {
            requestBitmap(context, url, getBitmapListener);
        }
    }

}
