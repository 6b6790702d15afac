package com.fenretro.sholawatupinipinoffline;

import android.content.Context;

/**
 * The app's playback settings. No screen offers a choice of player, so the player type is the
 * only one there is.
 */
public class PodcastPreferences {
    /**
     * The context is not read: every call returns STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
