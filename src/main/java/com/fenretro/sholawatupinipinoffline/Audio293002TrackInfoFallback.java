/*
 * Fills the owner's info fields from the item alone (title and path, with artist, album, date and
 * description blank), after closing dialog 3 and calling access$5300 and access$5500. It then
 * calls access$5100, sets showingTrackInfo and opens dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio293002TrackInfoFallback
        implements Runnable {

    Audio293002TrackInfoFallback(Audio293002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio293002 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio293002.access$5300(owner);
        Audio293002.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDate = "";
        owner.infoDescription = "";
        owner.infoPath = item.path;
        Audio293002.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
