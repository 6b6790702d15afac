/*
 * Hands one playlist item's live stream status to the owner and remembers the address whose status
 * page was bad.
 */
package com.fenretro.sholawatupinipinoffline;

final class StreamTrackInfoCallback implements StreamInfoTask.DownloadListener {
	final Audio325028 owner;
	final AudioItem item;

	StreamTrackInfoCallback(Audio325028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int socketStatus) {
		// Only -3 and -1 are recorded: the server answered. -2, unreachable, is ignored.
		switch (socketStatus) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}
}
