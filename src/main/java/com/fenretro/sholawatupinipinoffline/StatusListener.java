package com.fenretro.sholawatupinipinoffline;

/**
 * Told when the state of an item in the audio cache index changes.
 */
public interface StatusListener
{
    /**
     * status is the new state of the item the url names.
     */
    void onStatusChanged(String url, CacheItem.CacheState status);
}
