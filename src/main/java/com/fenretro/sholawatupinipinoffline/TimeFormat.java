package com.fenretro.sholawatupinipinoffline;

import java.util.Locale;

/**
 * Playback times as the controls show them.
 */
public class TimeFormat {
    /** A time in milliseconds as "m:ss" (the minutes go on past 59, e.g. "75:03"). */
    public static String format(int ms) {
        // Integer division drops the partial second: 75,999 ms is 75 s and shows as "1:15".
        int seconds = ms / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
