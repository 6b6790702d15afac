package com.fenretro.sholawatupinipinoffline;

final class Audio292991$16 implements StreamInfoTask.DownloadListener {
	final Audio292991 this$0;
	final AudioItem val$item;
	
	Audio292991$16(Audio292991 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
    }

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
    }

	@Override
	public final void onError(String html, int code) {
		// Only responses with codes -3 or -1 keep their HTML; other codes leave lastHtml as it
		// was.
		if((code == -3) || (code == -1))
				this.this$0.lastHtml = html;
    }
}
