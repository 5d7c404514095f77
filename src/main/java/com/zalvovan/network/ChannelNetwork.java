package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;

import java.util.List;
import java.util.Map;

/**
 * Auth server calls of the channel kits. Not available yet: each call answers its listener on the
 * main looper with a 196611 failure, which the kits pass on to their own listeners.
 */
public class ChannelNetwork {
	private static final String TAG = "ChannelNetwork";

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
		answerNotAvailable("setChannel", listener);
	}

	public static void profiles(String authUrl,
								String playerID,
								String channelCode,
								String gameCode,
								List<String> channelIDList,
								String gameToken,
								HttpAsyncTask.HttpAsyncTaskListener listener) {
		answerNotAvailable("profiles", listener);
	}

	private static void answerNotAvailable(final String name, final HttpAsyncTask.HttpAsyncTaskListener listener) {
		Log.w(TAG, name + " is not available");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceive(new Result(196611, "ChannelNetwork." + name + " is not available"), null);
				}
			}
		});
	}
}
