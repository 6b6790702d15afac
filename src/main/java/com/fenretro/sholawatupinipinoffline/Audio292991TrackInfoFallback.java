/*
 * Runnable that fills the owner's track info fields from the item alone, with its title and
 * description, and then shows dialog 2 in place of dialog 3.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292991TrackInfoFallback implements Runnable {
	final Audio292991 owner;
	final AudioItem item;

	Audio292991TrackInfoFallback(Audio292991 activity,
			AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio292991.access$5300(this.owner);
		Audio292991.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are left blank because only the item's own text is at
		// hand.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio292991.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
