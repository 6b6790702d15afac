/*
 * Shows the track info dialog for an item with no lookup data: it closes dialog 3, pauses audio,
 * fills title and description from the item, blanks the other fields and shows dialog 2. Unlike
 * TrackInfoCallback, it leaves pendingTask and pendingItem untouched.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoFallback implements Runnable {
	
	final Audio292982 audio;
	final AudioItem item;
	
	TrackInfoFallback(final Audio292982 audio, final AudioItem item) {
		this.audio=audio;
		this.item=item;
	}	

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.updateTrackTitle();
		audio.pauseAudio();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
