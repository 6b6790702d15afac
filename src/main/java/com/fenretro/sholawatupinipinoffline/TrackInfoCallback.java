/*
 * Presents the result of a track info lookup for one AudioItem on Audio292982: it closes dialog 3,
 * clears the pending lookup, copies the item's title and description and the lookup's artist,
 * album and year into the track info fields, pauses playback and shows dialog 2.
 */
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
		audio.removeDialog(3);
		// The lookup is over.
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.updateTrackTitle();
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
		audio.createTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.pauseAudio();
		audio.showDialog(2);
	}
}
