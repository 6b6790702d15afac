package com.fenretro.sholawatupinipinoffline;

// Runnable bound to the track being requested; shows the
// track info dialog with only the item's own title and description
final class TrackInfoFallbackRunnable implements Runnable
 {
    final Audio325029 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio325029 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3); // dismiss waiting for track info dialog
        owner.endTrackInfoWait();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.activateTrackInfo();
        
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
