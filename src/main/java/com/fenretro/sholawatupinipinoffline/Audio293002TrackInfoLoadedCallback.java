/*
 * Fills the owner's info fields from the item's title and path, and takes artist, album and date
 * from the TrackInfo or blanks them when it is null. Description is always blank. Unlike the
 * fallback, access$5500 runs after access$5100 and after the fields are set, just before dialog 2
 * opens.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio293002TrackInfoLoadedCallback
        implements TrackInfoCallback {

    Audio293002TrackInfoLoadedCallback(Audio293002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio293002 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio293002.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoDate = trackinfo.date;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoDate = "";
        }
        owner.infoDescription = "";
        owner.infoPath = item.path;
        Audio293002.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio293002.access$5500(owner);
        owner.showDialog(2);
    }
}
