package com.fenretro.sholawatupinipinoffline;

/**
 * Fills the track info fields from the loaded music info and shows dialog 2 in place of the
 * progress dialog.
 */
final class TrackInfoLoadCallback implements MusicInfoListener {
	final Audio292998 audio;
	final AudioItem item;

	TrackInfoLoadCallback(Audio292998 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	} //constructor

	@Override
	public final void onMusicInfoLoaded(MusicInfo musicInfo) {
		// dialog 3 is the track info progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		Audio292998.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (musicInfo != null) {
			audio.trackInfoArtist = musicInfo.artist;
			audio.trackInfoAlbum = musicInfo.album;
		    audio.trackInfoYear = musicInfo.year;
		} // music info is not null
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} // else music info is null
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio292998.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio292998.access$5500(audio);
		audio.showDialog(2);
	} //onMusicInfoLoaded
} //TrackInfoLoadCallback
