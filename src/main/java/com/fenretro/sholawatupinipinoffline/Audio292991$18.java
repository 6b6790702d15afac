package com.fenretro.sholawatupinipinoffline;

final class Audio292991$18 implements Runnable {
	final Audio292991 this$0;
	final AudioItem val$item;

	Audio292991$18(Audio292991 activity,
			AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same result as the callback with null track info, except access$5500 runs before the
		// fields are filled.
		this.this$0.removeDialog(3);
		Audio292991.access$5300(this.this$0);
		Audio292991.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio292991.access$5100(this.this$0);
		// Title and description come from the item itself; the other fields are blank.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
