package com.fenretro.sholawatupinipinoffline;

/**
 * An entry of the audio cache index: the cached file of one track and its state.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    // name of the file inside the cache folder ("" when none)
    public String fileName = "";
    // the file was downloaded completely
    public boolean saved;
    public CacheState state = CacheState.NONE;
    // stored playback position
    public int progress;

    /**
     * A new instance on every call: fileName "", not saved, state NONE, progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
