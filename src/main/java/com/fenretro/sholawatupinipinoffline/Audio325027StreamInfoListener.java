package com.fenretro.sholawatupinipinoffline;

/**
 * StreamInfoTask listener.
 */
final class Audio325027StreamInfoListener implements StreamInfoTask.DownloadListener {
    /** The owning activity. */
    final Audio325027 owner;
    /** The item whose info is being downloaded. */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param activity the owning activity.
     * @param audioItem the item whose info is being downloaded.
     */
    Audio325027StreamInfoListener(Audio325027 activity,
            AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onMetadata(
            ShoutcastMetadata metadata) {
        // Passes back the item this listener was made for, so the owner can tell which request the
        // result belongs to.
        owner.showTrackInfo(item, metadata);
    }

    /** {@inheritDoc} */
    @Override
    public final void onError(String url, int httpStatus) {
        // Only these two codes record the URL as lastBadHtml; every other error code is ignored.
        if (httpStatus == -3 || httpStatus == -1) {
            owner.lastBadHtml = url;
        }
    }
};
