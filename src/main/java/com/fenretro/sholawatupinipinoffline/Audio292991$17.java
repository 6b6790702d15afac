package com.fenretro.sholawatupinipinoffline;

final class Audio292991$17 implements TrackInfoCallback {
	final Audio292991 this$0;
	final AudioItem val$item;

	Audio292991$17(Audio292991 activity,
			AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 before dialog 2 opens with the collected track details.
		this.this$0.removeDialog(3);
		Audio292991.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no track info the fields are set to empty strings rather than null, so old values
		// from an earlier item are not shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, since this path shows file track info only.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio292991.access$5100(this.this$0);
		// Set before showDialog(2) so that dialog sees the track-info state.
		this.this$0.showingTrackInfo = true;
		Audio292991.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
