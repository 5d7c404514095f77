package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The session's channel kits by name, in the order they were registered, and the channel ids
 * they stored.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();

    private final Map<String, IChannel> channels = new LinkedHashMap<String, IChannel>();

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private ChannelManager() {
    }

    void register(IChannel channel) {
        channels.put(channel.getName(), channel);
    }

    Collection<IChannel> getChannels() {
        return channels.values();
    }

    public Set<String> getChannelKeys() {
        return channels.keySet();
    }

    public IChannel getChannel(String name) {
        return channels.get(name);
    }

    /**
     * The id the channel stored when it was connected; null or empty when it is not.
     */
    public String getChannelID(String name) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ChannelDataManager.getConnectedChannelID(context, name);
    }

    /**
     * Not ready yet: asking the auth server for the player of a channel id comes with the channel
     * issues. Until then the listener gets a failure on the UI thread.
     */
    public void requestPlayerInfoByChannelID(String channelName, String channelID,
                                             final Session.ConnectToChannelListener connectToChannelListener) {
        final String message = "requestPlayerInfoByChannelID is not ready: " + channelName;
        Log.e(TAG, message);
        SessionImpl.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                connectToChannelListener.onConnect(new Result(Result.NOT_READY, message),
                                                   new ArrayList<Session.ChannelConnectOption>());
            }
        });
    }
}
