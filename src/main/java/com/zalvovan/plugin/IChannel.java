package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Session;

/**
 * A sign-in channel kit (Facebook, GooglePlus): it signs the user in to the channel and links the
 * channel's id to a player. The session registers each channel by its name.
 */
public interface IChannel {
    String getName();

    String getCode();

    String getIdKey();

    boolean provideOption();

    boolean provideCancelOption();

    boolean checkConfiguration();

    void print();

    void initialize();

    void signIn(Session.ConnectToChannelListener connectToChannelListener);

    void autoSignIn(Session.ChannelSignInListener channelSignInListener);

    void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener);

    void setChannel(String playerID, String targetPlayerID, String gameToken,
                    Session.ConnectToChannelListener connectToChannelListener);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
