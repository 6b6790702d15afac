/*
 * Handles stream-info callbacks for one item: metadata is passed to the owner's showTrackInfo,
 * error codes -3 and -1 store the message in owner.lastHtml, and all other codes are ignored.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio293002StreamInfoListener
        implements StreamInfoTask.DownloadListener {

    Audio293002StreamInfoListener(Audio293002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio293002 owner;
    final AudioItem item;

    @Override
    public final void onError(String errorMsg, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastHtml = errorMsg;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata) {
        owner.showTrackInfo(item, shoutcastmetadata);
    }
}
