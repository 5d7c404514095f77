package com.zalvovan;

/**
 * The forum community a request is about: the game's official cafe or the player's guild.
 */
public enum ForumCommunityType {
    OFFICIAL,
    GUILD
}
