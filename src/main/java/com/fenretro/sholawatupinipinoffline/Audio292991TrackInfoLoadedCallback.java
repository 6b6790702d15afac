/*
 * Callback that fills the owner's track info fields from the item's title and description and the
 * TrackInfo's artist, album and year, then swaps dialog 3 for dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292991TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio292991 owner;
	final AudioItem item;

	Audio292991TrackInfoLoadedCallback(Audio292991 activity,
			AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio292991.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year blank rather than reading its fields.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, whatever the TrackInfo holds.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio292991.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio292991.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
