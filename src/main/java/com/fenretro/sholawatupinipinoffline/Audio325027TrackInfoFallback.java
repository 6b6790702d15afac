package com.fenretro.sholawatupinipinoffline;

/**
 * Show the dialog without artist, album and year.
 */
final class Audio325027TrackInfoFallback implements
        Runnable {
    /** The activity that displays the music player. */
    final Audio325027 owner;
    /** The current item. */
    final AudioItem item;
    /**
     * Constructor.
     *
     * @param activity the activity.
     * @param audioItem the current item.
     */
    Audio325027TrackInfoFallback(
            Audio325027 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Runs the same steps as the normal callback but leaves artist, album and year blank.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.sendTrackInfoRequest();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
