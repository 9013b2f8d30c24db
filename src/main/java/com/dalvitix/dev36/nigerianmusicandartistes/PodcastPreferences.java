package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;

/**
 * Playback preferences of the audio sections. Nothing offers another player type, so it is STREAM.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
