package com.fenretro.sholawatupinipinoffline;

/**
 * A file tags listener for a screen that takes the tags as an AudioItem: title, album, artist
 * and year are the file's, the other fields empty; null when the file could not be read.
 */
abstract class TrackInfoNotifier implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Stays null when the file could not be read, so subclasses see the same null the listener
        // got.
        AudioItem tagged = null;
        if (info != null) {
            tagged = AudioItem.empty();
            tagged.title = info.title;
            tagged.album = info.album;
            tagged.artist = info.artist;
            tagged.year = info.year;
        }
        // Calls the AudioItem overload, not itself: the argument's static type picks it.
        onTrackInfo(tagged);
    }

    abstract void onTrackInfo(AudioItem info);
}
