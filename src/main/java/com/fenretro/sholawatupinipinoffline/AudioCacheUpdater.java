package com.fenretro.sholawatupinipinoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that marks a downloaded file in an audio cache index other than the one in use
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY = url, PATH = file) and writes that
 * index to its file. Reports SAVED, CANCELLED or ERROR by local broadcast, with the extras of the
 * request.
 */
public class AudioCacheUpdater extends AudioCacheIndexService
{
    public static final String BROADCAST_ACTION_SAVED = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.fenretro.sholawatupinipinoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.fenretro.sholawatupinipinoffline.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForegroundNotification(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try
        {
            // the index in memory, else the one in its file
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A name that is not in memory falls back to the file of that name.
            if (cacheMap == null)
            {
                try
                {
                    cacheMap = readCacheMap(filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file starts a new index that holds only this entry once written.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // The file path, saved flag and state are set in this order; each change tells the
            // status listener, if the index has one.
            cacheMap.setFilePath(url, path);
            cacheMap.setSaved(url, true);
            cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
            // Checked after the change and before the write. An index in memory keeps the change,
            // but its file is not written.
            if (cancelled)
            {
                broadcast(BROADCAST_ACTION_CANCELLED, intent);
                return;
            }
            // The index is written to its file even when it is the one in memory.
            writeCacheMap(filename, cacheMap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(BROADCAST_ACTION_ERROR, intent);
            return;
        }
        broadcast(BROADCAST_ACTION_SAVED, intent);
    }
}
