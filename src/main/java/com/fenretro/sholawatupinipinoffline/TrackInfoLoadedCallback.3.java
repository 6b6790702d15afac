/*
 * Receives fetched track info for an item and copies it into the owner's fields before showing
 * dialog 2; title and description always come from the item.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio325028 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio325028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null info is treated like TrackInfoFallbackRunnable, with empty artist, album and year,
		// so the dialog still opens.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();

		owner.showDialog(2);
	}
}
