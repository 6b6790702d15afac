/*
 * Listens for stream info downloads: metadata is passed to the owner's track info display, and the
 * HTML of certain errors is kept on the owner.
 */
package com.fenretro.sholawatupinipinoffline;

final class Audio293007StreamInfoListener
implements StreamInfoTask.DownloadListener
{
	private final Audio293007 owner;

    private final AudioItem audioItem;

    Audio293007StreamInfoListener(Audio293007 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        this.owner.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // The HTML is stored only for codes -3 and -1; any other error code is ignored.
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = html;
    }
}
