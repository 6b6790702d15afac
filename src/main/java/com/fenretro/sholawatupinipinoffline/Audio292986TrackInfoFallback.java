/*
 * Runnable that displays one item's track info with no looked-up details. It removes dialog 3 and
 * the progress, keeps only the title and description, empties the other fields, then shows dialog
 * 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292986TrackInfoFallback implements Runnable {
	final Audio292986 owner;
	final AudioItem item;
	
	Audio292986TrackInfoFallback(Audio292986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.clearTrackInfoFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
