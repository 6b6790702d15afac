/*
 * Takes a track-info lookup result for one item and shows it on the owner. Dialog 3 and the
 * progress are cleared, the fields are refilled, the views are updated and dialog 2 is opened.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292984TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio292984 owner;
	final AudioItem item;
	
	Audio292984TrackInfoLoadedCallback(Audio292984 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.clearTrackInfoFields();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens dialog 2, with artist, album and year left blank as in the
		// fallback runnable.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
