package com.fenretro.sholawatupinipinoffline;

// Callback bound to the track being requested,
// whether or not TrackInfo is null
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio325029 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio325029 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Runs both when info arrives and when it is null; with null, the artist, album and year
        // are cleared rather than kept from the previous track.
        owner.removeDialog(3); // dismiss waiting for track info dialog
        owner.endTrackInfoWait();
        owner.trackTitle = item.title;
        
        if (trackInfo != null) {  
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.activateTrackInfo();
        
        owner.showingTrackInfo = true;
        // The fields are filled before the dialog is prepared.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
