/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * blank, then refreshes buffer health and bit rate, announces the update and opens dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoRunnable
    extends	  java.lang.Object
    implements Runnable {

    private final Audio293012 owner;
    private final AudioItem item;

    TrackInfoRunnable(final Audio293012 owner, final AudioItem item) {
        super();
        this.owner   = owner;
        this.item    = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.refreshBufferHealth();
        owner.trackInfoTitle       = this.item.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = this.item.description;

        owner.refreshBitRate();

        // Every field is set before fireTrackInfoUpdated and showDialog(2), so listeners and the
        // dialog read this item's values.
        owner.showingTrackInfo = true;
        owner.fireTrackInfoUpdated();
        owner.showDialog(2);
    }
}
