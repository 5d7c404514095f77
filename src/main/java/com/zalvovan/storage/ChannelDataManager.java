/*
 * Keeps every channel's values in one preferences file. Each key is a fixed prefix followed by the
 * channel name, so different channels never share a key. All four accessors go through setValue or
 * getValue, which open the file on first use and do nothing, or return null, when the context is
 * null.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences-backed storage of each channel's connected ID and token, keyed by the channel
 * name. Storing null or "" removes the value.
 */
public class ChannelDataManager {
	public static final String SETTING_FILENAME = "ZalvovanS.Channel";
	public static final String KEY_CONNECTED_CHANNEL_ID = "ZalvovanS.ConnectedChannelID.";
	public static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken.";

	/**
	 * Opened from the first non-null context and then reused for the life of the process, whatever
	 * context later calls pass in.
	 */
	private static SharedPreferences preferences;

	static void createPreference(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
		}
	}

	public static void setConnectedChannelID(Context context, String channelName, String channelID) {
		setValue(context, KEY_CONNECTED_CHANNEL_ID + channelName, channelID);
	}

	public static String getConnectedChannelID(Context context, String channelName) {
		return getValue(context, KEY_CONNECTED_CHANNEL_ID + channelName);
	}

	public static void setChannelToken(Context context, String channelName, String token) {
		setValue(context, KEY_CHANNEL_TOKEN + channelName, token);
	}

	public static String getChannelToken(Context context, String channelName) {
		return getValue(context, KEY_CHANNEL_TOKEN + channelName);
	}

	private static void setValue(Context context, String key, String value) {
		if (context != null) {
			createPreference(context);

			SharedPreferences.Editor editor = preferences.edit();
			if (TextUtils.isEmpty(value)) {
				editor.remove(key);
			} else {
				editor.putString(key, value);
			}
			// commit writes synchronously and blocks the calling thread until the file is saved.
			editor.commit();
		}
	}

	private static String getValue(Context context, String key) {
		if (context == null) {
			return null;
		}
		createPreference(context);
		// Returns null when nothing is stored, including after a null or "" was stored, because
		// that removed the key.
		return preferences.getString(key, null);
	}
}
