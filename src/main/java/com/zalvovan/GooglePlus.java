package com.zalvovan;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.List;

/**
 * GooglePlus channel types: the profile, the listeners of GooglePlusImpl's requests and the
 * Google API client for the game services.
 */
public class GooglePlus {

    /**
     * When true, Google sign-in also asks for the account id, and a sign-in with an account id
     * maps it to the games id on the auth server. Set it before the first sign-in.
     */
    public static boolean ADD_PLUS_SCOPE = false;

    /**
     * The Play Games player of the connected account (its id and name; null without a player) and
     * the session's player id.
     */
    public static class GooglePlusProfile {
        private String playerID;
        private String googlePlayerID;
        private String name;

        public GooglePlusProfile(Player player) {
            if (player != null) {
                this.googlePlayerID = player.getPlayerId();
                this.name = player.getDisplayName();
            }
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getGooglePlayerID() {
            return googlePlayerID;
        }

        public String getName() {
            return name;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }
    }

    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, GooglePlusProfile googlePlusProfile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<GooglePlusProfile> playingFriendList, List<GooglePlusProfile> notPlayingFriendList);
    }

    /**
     * The client of the last Google sign-in, or null when none has run in this process.
     */
    public static GoogleApiClient getGoogleAPIClient() {
        return GooglePlusImpl.getInstance().getGooglePlusClient();
    }
}
