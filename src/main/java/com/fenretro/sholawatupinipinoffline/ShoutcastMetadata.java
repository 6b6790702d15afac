package com.fenretro.sholawatupinipinoffline;

/**
 * A live stream's status as its server reports it: listeners, whether the stream is on the air,
 * bitrate and the song now playing.
 */
final class ShoutcastMetadata {
    /**
     * All zeros and an empty title; callers tell it apart by identity, not by these values.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    /**
     * Already decoded from HTML and trimmed when it comes from a status page.
     */
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for "no stream status"; callers compare with it by identity.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
