package com.fenretro.sholawatupinipinoffline;

/**
 * Shows the track info dialog with only the item's title and description, leaving every other
 * field empty.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {
    ShowEmptyTrackInfoRunnable(Audio292998 _audio, AudioItem _item) {
        audio = _audio;
    	item = _item;
    } //constructor
	
	final Audio292998 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		// dialog 3 is the track info progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		Audio292998.access$5300(audio);
		Audio292998.access$5500(audio);
        audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292998.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	} //run
} //class ShowEmptyTrackInfoRunnable
