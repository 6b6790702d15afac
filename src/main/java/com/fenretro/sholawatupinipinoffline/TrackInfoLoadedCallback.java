/*
 * Callback that closes the progress dialog, fills the owner's track info fields from a TrackInfo
 * result and then shows dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Audio292989 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio292989 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo item) {
        owner.removeDialog(3);
        Audio292989.dismissTrackInfoProgress(owner);
        Audio292989.resetTrackInfoViews(owner);

        // The parameter item shadows the field, so this.item supplies the title and description
        // from the AudioItem, while the TrackInfo supplies the artist, album and year.
        owner.trackInfoTitle = this. item.title;
        // A null TrackInfo leaves those three fields as empty strings.
        if (item != null) {
            owner.trackInfoArtist = item.artist;
            owner.trackInfoAlbum = item.album;
            owner.trackInfoYear = item.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this. item.description;
        Audio292989.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        
        
        owner.showDialog(2);
    }
}
