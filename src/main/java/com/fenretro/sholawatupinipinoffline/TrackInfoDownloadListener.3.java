/*
 * Receives StreamInfoTask download results for one AudioItem on behalf of an Audio293012: metadata
 * goes to showTrackInfo with that item, and an error whose code is -3 or -1 records its url in
 * lastBadHtml.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoDownloadListener
	extends      java.lang.Object
	implements	 StreamInfoTask.DownloadListener {
	
	private final Audio293012 owner;
	private final AudioItem                item;	
	
	TrackInfoDownloadListener(final Audio293012 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onError(final String url, final int metadataOffset) {
		// only the -3 and -1 failure codes are remembered
		if(metadataOffset != -3 && metadataOffset != -1) {
			return;
		}
		owner.lastBadHtml = url;
	}
	
	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}
