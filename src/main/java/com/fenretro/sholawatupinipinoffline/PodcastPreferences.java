package com.fenretro.sholawatupinipinoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
