/*
 * Routes stream metadata for one bound AudioItem to the showTrackInfo method of its Audio292986
 * owner, and stores an error's HTML response on the owner only for error types -3 and -1.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio292986MetadataListener implements StreamInfoTask.DownloadListener{
	final Audio292986 owner;
	final AudioItem item;
	
	Audio292986MetadataListener(Audio292986 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata metaData) {
		owner.showTrackInfo(item, metaData);
	}
	
	@Override
	public final void onError(String htmlResponse, int type) {
		// only error codes -3 and -1 keep the response
		if(type == -3
				|| type == -1) {
			owner.lastBadHtml = htmlResponse;
		}
	}
}
