/*
 * Runnable that closes the progress dialog and then opens dialog 2, filled only from the
 * AudioItem's own title and description.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoFallbackTask implements Runnable {
    
    final Audio292989 owner;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio292989 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio292989.dismissTrackInfoProgress(owner);
        
        // Show a dialog with just the title and short description
        Audio292989.resetTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;// Use current item title as fallback
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio292989.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
