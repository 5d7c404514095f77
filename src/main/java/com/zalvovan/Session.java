/*
 * Public entry point the game calls for the SDK session, with almost no state of its own: each
 * instance method hands off to the SessionImpl singleton, except getChannelID, which reads from
 * ChannelManager. createSession must succeed before getInstance returns anything but null. The
 * game forwards its activity lifecycle here so the registered kits get it. A connectToChannel
 * answer may carry options, and the game passes one of them back through
 * selectChannelConnectOption.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;

import java.util.List;

/**
 * The game's session with the SDK. createSession keeps the game's activity and registers the kits;
 * getInstance is null until then. Sign-in and channel calls answer their listeners on the UI
 * thread.
 */
public class Session {
    private static final String TAG = Session.class.getName();

    /**
     * Set by the first successful createSession and never cleared, so a later failed createSession
     * leaves it in place.
     */
    private static Session instance;

    /**
     * What the user may choose when a channel's id is new to the servers or linked to another
     * player; getValue is the number the game uses for it.
     */
    public enum ChannelConnectOptionType {
        CANCEL(0),
        LOAD_CHANNEL_PLAYER(1),
        CONNECT_CURRENT_PLAYER(2);

        private final int value;

        ChannelConnectOptionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Equality is the default identity, so ChannelManager's contains check accepts only the option
     * objects from the list the connect listener received; a new ChannelConnectOption of the same
     * type is refused with NOT_READY.
     */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;

        public ChannelConnectOption(ChannelConnectOptionType type) {
            this.type = type;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        @Override
        public String toString() {
            return type.name();
        }
    }

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    private Session() {
    }

    /**
     * On failure it only logs (SessionImpl says why) and returns false.
     */
    public static boolean createSession(Activity activity) {
        // SessionImpl decides success; it returns false without an activity or a game code in the
        // manifest.
        boolean created = SessionImpl.getInstance().createSession(activity);
        if (created) {
            // A repeated successful call keeps the same wrapper.
            if (instance == null) {
                instance = new Session();
            }
        } else {
            Log.e(TAG, "Failed to create session");
        }
        return created;
    }

    /**
     * Calling an instance method on this before createSession has succeeded throws a
     * NullPointerException.
     */
    public static Session getInstance() {
        return instance;
    }

    // Sign in and channels

    public void signIn(SignInListener signInListener) {
        SessionImpl.getInstance().signIn(signInListener);
    }

    public void connectToChannel(String channel, ConnectToChannelListener connectToChannelListener) {
        // A NEW_CHANNEL_ID or USED_CHANNEL_ID answer comes with the options to choose from.
        SessionImpl.getInstance().connectToChannel(channel, connectToChannelListener);
    }

    public void disconnectFromChannel(String channel, DisconnectFromChannelListener disconnectFromChannelListener) {
        SessionImpl.getInstance().disconnectFromChannel(channel, disconnectFromChannelListener);
    }

    public void selectChannelConnectOption(ChannelConnectOption channelConnectOption,
                                           SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // Only the options from the last such answer are accepted, and each one only once, because
        // the pending choice is cleared on selection.
        SessionImpl.getInstance().selectChannelConnectOption(channelConnectOption, selectChannelConnectOptionListener);
    }

    public void setChannelSignInListener(ChannelSignInListener channelSignInListener) {
        // One listener is held at a time, and a later call replaces it; it hears each channel's
        // automatic sign-in after signIn succeeds.
        SessionImpl.getInstance().setChannelSignInListener(channelSignInListener);
    }

    // Lifecycle

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handed to the channel kits, then the view kits, then the request kits.
        SessionImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        SessionImpl.getInstance().onNewIntent(intent);
    }

    public void onResume() {
        SessionImpl.getInstance().onResume();
    }

    public void onPause() {
        SessionImpl.getInstance().onPause();
    }

    public void onStop() {
        SessionImpl.getInstance().onStop();
    }

    public void onDestroy() {
        SessionImpl.getInstance().onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SessionImpl.getInstance().onConfigurationChanged(newConfig);
    }

    // Values

    public String getGameToken() {
        return SessionImpl.getInstance().getGameToken();
    }

    public String getPlayerID() {
        return SessionImpl.getInstance().getPlayerID();
    }

    public String getChannelID(String channel) {
        // Read from what the channel kit stored on the device, not from the session; null or empty
        // when the channel is not connected.
        return ChannelManager.getInstance().getChannelID(channel);
    }

    public String getCountryCode() {
        return SessionImpl.getInstance().getCountryCode();
    }

    public String getJoinedCountryCode() {
        return SessionImpl.getInstance().getJoinedCountryCode();
    }

    public String getRegion() {
        return SessionImpl.getInstance().getRegion();
    }

    public String getIPAddress() {
        // The client IP as the gate or the auth server last reported it.
        return SessionImpl.getInstance().getClientIP();
    }

    public String getWorld() {
        return SessionImpl.getInstance().getWorld();
    }

    public void setWorld(String world) {
        // The kits are told UPDATE_WORLD, and the common log refreshes its world field.
        SessionImpl.getInstance().setWorld(world);
    }
}
