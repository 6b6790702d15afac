package com.fenretro.sholawatupinipinoffline;

/**
 * Listener that shows the dialog with the track info.
 */
final class Audio325027TrackInfoCallback
        implements TrackInfoCallback {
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
    Audio325027TrackInfoCallback(
            Audio325027 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(
            TrackInfo result) {
        // Closes dialog 3 before dialog 2 is shown.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        // The title and description always come from the item; only artist, album and year come
        // from the lookup.
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            // With a null result, empty strings stand in so the dialog shows blank fields.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.sendTrackInfoRequest();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        // The fields are all set before showDialog, so the dialog is built from current values.
        owner.showDialog(2);
    }
}
