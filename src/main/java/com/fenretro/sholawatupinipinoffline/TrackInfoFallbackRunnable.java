/*
 * Fills the owner's track info fields from the item alone, with artist, album, year and shoutcast
 * left empty, then rebuilds the view and shows dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio325028 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio325028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfoView();
		// Same order as TrackInfoLoadedCallback: prepare the view, set the flag, refresh, then
		// show dialog 2.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
