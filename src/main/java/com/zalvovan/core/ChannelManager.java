package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's channel kits by name, in the order they were registered, and the channel ids
 * they stored. When a kit has signed in to its channel, requestPlayerInfoByChannelID asks the auth
 * server who holds the kit's channel id: this player (SUCCESS), nobody while this player has no id
 * on that channel (the kit's setChannel links it, and answers), nobody while this player has
 * another id there (NEW_CHANNEL_ID), another player (USED_CHANNEL_ID). The last two come with the
 * options the kit provides (provideOption; CANCEL with provideCancelOption), and
 * selectChannelConnectOption carries out the one chosen.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getName();

    /** The kit's channel id is linked to another player. */
    public static final int USED_CHANNEL_ID = 327682;
    /** The kit's channel id is linked to nobody, and this player to another id of that channel. */
    public static final int NEW_CHANNEL_ID = 327683;

    /** What the last NEW_CHANNEL_ID or USED_CHANNEL_ID answer offered. */
    private static class Pending {
        final IChannel channel;
        final String channelID;
        final String holder;
        final List<Session.ChannelConnectOption> options;

        Pending(IChannel channel, String channelID, String holder, List<Session.ChannelConnectOption> options) {
            this.channel = channel;
            this.channelID = channelID;
            this.holder = holder;
            this.options = options;
        }
    }

    private final Map<String, IChannel> channels = new LinkedHashMap<String, IChannel>();
    private volatile Pending pending;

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
     * Asks the auth server who holds the channel id the kit signed in with (see class comment) and
     * answers the kit's connect listener.
     */
    public void requestPlayerInfoByChannelID(String channelName, final String channelID,
                                             final Session.ConnectToChannelListener connectToChannelListener) {
        final IChannel channel = getChannel(channelName);
        if (channel == null) {
            answer(connectToChannelListener, new Result(SessionImpl.CHANNEL_NOT_AVAILABLE, channelName + " is not available"));
            return;
        }

        final SessionImpl session = SessionImpl.getInstance();
        final String playerID = session.getPlayerID();
        final String gameToken = session.getGameToken();
        pending = null;
        ChannelNetwork.playerInfo(session.getUrl("authUrl"), playerID, gameToken,
                ConfigurationImpl.getInstance().getGameCode(), channel.getCode(), channelID,
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String resultData) {
                        if (!result.isSuccess()) {
                            answer(connectToChannelListener, result);
                            return;
                        }

                        String holder;
                        String ownChannelID;
                        try {
                            JSONObject json = new JSONObject(resultData);
                            int resultCode = json.getInt("resultCode");
                            if (200 != resultCode) {
                                answer(connectToChannelListener, new Result(SessionImpl.SERVER_ERROR, "Zalvovan Auth Server resultCode : "
                                        + resultCode + ", resultMessage : " + json.optString("resultMessage")));
                                return;
                            }
                            JSONObject data = json.getJSONObject("resultData");
                            JSONObject channelPlayer = data.optJSONObject("channelPlayer");
                            holder = (channelPlayer == null) ? "" : channelPlayer.getString("playerId");
                            ownChannelID = data.getJSONObject("player").optString(channel.getIdKey());
                        } catch (JSONException e) {
                            answer(connectToChannelListener, new Result(SessionImpl.JSON_ERROR, String.valueOf(e.getMessage())));
                            return;
                        }

                        if (holder.equals(playerID)) {
                            answer(connectToChannelListener, new Result(Result.SUCCESS, "Success"));
                        } else if (holder.isEmpty() && ownChannelID.isEmpty()) {
                            channel.setChannel(playerID, "", gameToken, connectToChannelListener);
                        } else {
                            List<Session.ChannelConnectOption> options = new ArrayList<Session.ChannelConnectOption>();
                            if (channel.provideOption()) {
                                if (!holder.isEmpty()) {
                                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.LOAD_CHANNEL_PLAYER));
                                }
                                options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.CONNECT_CURRENT_PLAYER));
                                if (channel.provideCancelOption()) {
                                    options.add(new Session.ChannelConnectOption(Session.ChannelConnectOptionType.CANCEL));
                                }
                            }
                            pending = new Pending(channel, channelID, holder, options);
                            Result connectResult = holder.isEmpty()
                                    ? new Result(NEW_CHANNEL_ID, "This player is linked to another " + channel.getName() + " id")
                                    : new Result(USED_CHANNEL_ID, channel.getName() + " id is linked to player " + holder);
                            Log.APICallback("connectToChannel", connectResult.toString());
                            connectToChannelListener.onConnect(connectResult, options);
                        }
                    }
                });
    }

    /**
     * Carries out an option the last NEW_CHANNEL_ID or USED_CHANNEL_ID answer offered: CANCEL signs
     * the kit out, CONNECT_CURRENT_PLAYER links the channel id to this player (moving it from its
     * holder), LOAD_CHANNEL_PLAYER signs this device in as the holder. Any other option fails with
     * 196609.
     */
    public void selectChannelConnectOption(Session.ChannelConnectOption channelConnectOption,
                                           final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        final Pending selected = pending;
        if (selected == null || !selected.options.contains(channelConnectOption)) {
            final Result result = new Result(Result.NOT_READY, "no channel connect option to select");
            Log.e(TAG, result.getMessage());
            SessionImpl.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    selectChannelConnectOptionListener.onSelect(result);
                }
            });
            return;
        }
        pending = null;

        SessionImpl session = SessionImpl.getInstance();
        switch (channelConnectOption.getType()) {
            case CANCEL:
                selected.channel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {
                        selectChannelConnectOptionListener.onSelect(result);
                    }
                });
                break;
            case CONNECT_CURRENT_PLAYER:
                selected.channel.setChannel(session.getPlayerID(), selected.holder, session.getGameToken(),
                        new Session.ConnectToChannelListener() {
                            @Override
                            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                                selectChannelConnectOptionListener.onSelect(result);
                            }
                        });
                break;
            case LOAD_CHANNEL_PLAYER:
                session.signInAsChannelPlayer(selected.channel, selected.channelID,
                        new Session.SignInListener() {
                            @Override
                            public void onSignIn(Result result) {
                                selectChannelConnectOptionListener.onSelect(result);
                            }
                        });
                break;
        }
    }

    /**
     * Answers a connect on the UI thread with no options.
     */
    static void answer(final Session.ConnectToChannelListener connectToChannelListener, final Result result) {
        Log.APICallback("connectToChannel", result.toString());
        SessionImpl.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                connectToChannelListener.onConnect(result, new ArrayList<Session.ChannelConnectOption>());
            }
        });
    }
}
