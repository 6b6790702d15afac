/*
 * Resets the owner's track info to just the audio item's title and description, with the other
 * fields blank, and then opens dialog 2 in place of dialog 3.
 */
package com.fenretro.sholawatupinipinoffline;

final class ShowTrackInfoRunnable
        implements Runnable
{

    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio293007 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoViews();
        this.owner.stopTrackInfoLoading();
        // All fields are set before updateTrackInfoViews, so the views show this item's values and
        // not stale ones from an earlier track.
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before showDialog, so code reacting to the dialog already sees track
        // info as shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    private final Audio293007 owner;
}
