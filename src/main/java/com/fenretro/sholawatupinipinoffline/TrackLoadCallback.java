/*
 * Listener for a stream info download that passes metadata to Audio292982.showTrackInfo along with
 * its item, and keeps the HTML of errors with code -1 or -3 in lastBadHtml.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackLoadCallback implements StreamInfoTask.DownloadListener {

	final Audio292982 audio;
	final AudioItem item;
	
	TrackLoadCallback(final Audio292982 audio, final AudioItem item) {
		this.audio=audio;
		this.item=item;
	}
	
	@Override
	public void onMetadata(ShoutcastMetadata mChapter) {
		audio.showTrackInfo(item, mChapter);
	}

	@Override
	public void onError(String html, int code) {
		// Any other error code is ignored, leaving lastBadHtml as it was.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
