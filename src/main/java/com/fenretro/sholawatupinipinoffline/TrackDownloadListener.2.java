package com.fenretro.sholawatupinipinoffline;

// Listener bound to the track being downloaded
final class TrackDownloadListener implements StreamInfoTask.DownloadListener
{
    final
            Audio325029 owner;
    final AudioItem item;

    TrackDownloadListener(Audio325029 parent, AudioItem item) {
        this.owner = parent;
        this.item = item;
    }

    @Override public final void onMetadata(ShoutcastMetadata metadata) {
        this.owner.onTrackMetadata(item, metadata);
    }

    @Override public final void onResponse(String html, int responseCode) {
        // Only the response bodies for codes -1 and -3 are kept on the owner; other codes leave
        // lastHtml untouched.
        if (responseCode == -3 || responseCode == -1)
            // keep the response body for codes -1 and -3
            owner.lastHtml = html;
    }
}
