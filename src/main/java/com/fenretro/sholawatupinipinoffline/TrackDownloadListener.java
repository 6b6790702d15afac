/*
 * Forwards stream download callbacks for one AudioItem to its Audio292989 owner, which displays
 * the metadata it receives.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

    final Audio292989 owner;
    final AudioItem item;

    TrackDownloadListener(Audio292989 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata meta) {
        owner.showTrackInfo(item, meta);
    }
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        case -3:
        case -1:
            owner.lastBadHtml = html;
        }
    }
}
