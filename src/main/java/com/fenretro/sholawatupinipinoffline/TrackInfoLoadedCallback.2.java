/*
 * Fills the owner's track info fields from the loaded info plus the audio item's title and
 * description, then refreshes the views and opens dialog 2 after dismissing dialog 3.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoLoadedCallback
        implements TrackInfoCallback
{

    private final AudioItem audioItem;

    TrackInfoLoadedCallback(Audio293007 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoViews();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still shows the dialog: artist, album and year are set to empty strings
        // instead.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path has no stream metadata, so the shoutcast field is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Loading is stopped only after the views are updated, just before the dialog opens.
        this.owner.stopTrackInfoLoading();
        this.owner.showDialog(2);
    }

    private final Audio293007 owner;
}
