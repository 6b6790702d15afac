package com.fenretro.sholawatupinipinoffline;

/**
 * What the screens hold of the audio cache while bound to it: implemented by AudioCacheService.
 */
public interface CacheLoader
{
}
