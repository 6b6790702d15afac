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
		// Here the view is refreshed right after the reset, before the title and description are
		// filled in.
		owner.refreshTrackInfoView();

		// Only the item's own title and description are shown; all other fields stay empty.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
