package com.fenretro.sholawatupinipinoffline;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio292982 audio;	
	final AudioItem item;
	
	TrackInfoCallback(final Audio292982 audio, final AudioItem item) {
		this.audio=audio;
		this.item=item;
	}

	@Override
	public void onTrackInfo(final TrackInfo backInfo) {
		// Dismisses dialog 3 before the info dialog 2 is built and shown.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		if (backInfo != null) {
			audio.trackInfoArtist = backInfo.artist;
			audio.trackInfoAlbum = backInfo.album;
			audio.trackInfoYear = backInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
