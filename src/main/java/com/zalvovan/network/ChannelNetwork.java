package com.zalvovan.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auth server calls of the channels, POSTed under the session's authUrl. The server answers JSON
 * with resultCode (200 is success), resultMessage, errorCode and resultData; the listener gets
 * HttpAsyncTask's result and that text on the main looper.
 */
public class ChannelNetwork {
	/**
	 * Links the channel id that additionalParams prove (the kit's token) to playerID.
	 * targetPlayerID names the player the id is linked to now, when it is to move from there ("" for
	 * none).
	 */
	public static void setChannel(Map<String, String> additionalParams,
								  String authUrl,
								  String channelCode,
								  String gameToken,
								  String gameCode,
								  String playerID,
								  String deviceKey,
								  String targetPlayerID,
								  String nmDeviceKey,
								  HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (additionalParams != null) {
			params.putAll(additionalParams);
		}
		params.put("channelCode", channelCode);
		params.put("gameToken", gameToken);
		params.put("gameCode", gameCode);
		params.put("playerId", playerID);
		params.put("deviceKey", deviceKey);
		params.put("targetPlayerId", targetPlayerID);
		params.put("nmDeviceKey", nmDeviceKey);
		post(authUrl, "/channel/set", params, listener);
	}

	/**
	 * The records of the players the ids name (channel ids of channelCode, or player ids):
	 * resultData {count, players: [{playerId, and each channel's id under its kit's id key}]}.
	 */
	public static void profiles(String authUrl,
								String playerID,
								String channelCode,
								String gameCode,
								List<String> channelIDList,
								String gameToken,
								HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("playerId", playerID);
		params.put("channelCode", channelCode);
		params.put("gameCode", gameCode);
		params.put("ids", TextUtils.join(",", channelIDList));
		params.put("gameToken", gameToken);
		post(authUrl, "/channel/profiles", params, listener);
	}

	/**
	 * Who holds channelID: resultData {channelPlayer: the holder's record, absent when nobody does;
	 * player: the record of playerID}.
	 */
	public static void playerInfo(String authUrl,
								  String playerID,
								  String gameToken,
								  String gameCode,
								  String channelCode,
								  String channelID,
								  HttpAsyncTask.HttpAsyncTaskListener listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("playerId", playerID);
		params.put("gameToken", gameToken);
		params.put("gameCode", gameCode);
		params.put("channelCode", channelCode);
		params.put("channelId", channelID);
		post(authUrl, "/channel/player", params, listener);
	}

	private static void post(String authUrl, String path, Map<String, Object> params, HttpAsyncTask.HttpAsyncTaskListener listener) {
		new HttpAsyncTask(authUrl + path, "POST").execute(params, listener);
	}
}
