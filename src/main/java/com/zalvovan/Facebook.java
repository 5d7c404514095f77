/*
 * Holds the types the Facebook channel's requests use, in answers that each put a Result first. A
 * profile pairs the session's player id with a Facebook id and a display name. A list of profiles
 * answers the requests for friends and inviters. Invites answer with bare Facebook id strings.
 * Deleting inviters and posting answer with only the Result.
 */
package com.zalvovan;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook channel types: the profile and the listeners of FacebookImpl's requests.
 */
public class Facebook {

    /**
     * Read permissions asked for when the Facebook session opens. FacebookImpl adds
     * "user_friends" and "email" to this list itself.
     */
    public static List<String> facebookPermissions = new ArrayList<String>();

    /**
     * Immutable once built: the constructor sets all three fields and there are no setters.
     */
    public static class FacebookProfile {
        private String playerID;
        private String facebookID;
        private String name;

        public FacebookProfile(String playerID, String facebookID, String name) {
            this.playerID = playerID;
            this.facebookID = facebookID;
            this.name = name;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getFacebookID() {
            return facebookID;
        }

        public String getName() {
            return name;
        }
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, FacebookProfile facebookProfile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    /**
     * Reports the invited friends as Facebook id strings, not as profiles.
     */
    public interface InviteFriendsListener {
        void onInvite(Result result, List<String> invitedFacebookIDList);
    }

    public interface RequestInvitersListener {
        void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    /**
     * These three listeners get only the Result, with no data.
     */
    public interface DeleteInvitersListener {
        void onDelete(Result result);
    }

    public interface PostStatusUpdateListener {
        void onPost(Result result);
    }

    public interface PostPhotoListener {
        void onPost(Result result);
    }
}
