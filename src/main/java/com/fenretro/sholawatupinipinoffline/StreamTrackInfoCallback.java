package com.fenretro.sholawatupinipinoffline;

/**
 * Audio325028's listener for a live stream's track info: hands the stream's status to the screen's
 * dialog, and remembers a stream whose server gives no status page.
 */
final class StreamTrackInfoCallback implements StreamInfoTask.DownloadListener {
	final Audio325028 owner;
	final AudioItem item;

	StreamTrackInfoCallback(Audio325028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		Audio325028.deliverTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// -1 (not a status page) and -3 (HTTP error) are kept, so the next lookup of this stream is
		// skipped; -2 (no answer) may pass.
		if (code == -1 || code == -3) {
			owner.lastBadHtml = html;
		}
	}
}
