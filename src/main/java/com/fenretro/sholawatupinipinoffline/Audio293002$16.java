package com.fenretro.sholawatupinipinoffline;

final class Audio293002$16
        implements StreamInfoTask.DownloadListener {

    Audio293002$16(Audio293002 audio293002, AudioItem audioitem) {
        owner = audio293002;
        item = audioitem;
    }

    final Audio293002 owner;
    final AudioItem item;

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 record the message; all other codes are ignored.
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
