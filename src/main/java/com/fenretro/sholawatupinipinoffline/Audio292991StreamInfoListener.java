/*
 * Passes stream metadata for one audio item to the activity that owns it, and keeps the HTML of
 * failed lookups with code -3 or -1.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292991StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Audio292991 owner;
	final AudioItem item;
	
	Audio292991StreamInfoListener(Audio292991 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
    }

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
    }

	@Override
	public final void onError(String html, int code) {
		// Other error codes leave the owner's lastHtml unchanged.
		if((code == -3) || (code == -1))
				this.owner.lastHtml = html;
    }
}
