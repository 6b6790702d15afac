package com.fenretro.sholawatupinipinoffline;

/**
 * Receives the tags read from a track's file, on the main thread.
 */
interface TrackInfoListener {
    /**
     * @param info the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
