package com.fenretro.sholawatupinipinoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's audio cache index file of the given name and registers the
 * index in AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * by local broadcast, with the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheIndexService
{
    public static final String BROADCAST_ACTION_LOADED = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.FILENAME";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap;
        try
        {
            // FileNotFoundException is itself an IOException, so it must be caught first; a
            // missing index is then reported as FILE_NOT_FOUND, not ERROR.
            cacheMap = readCacheMap(filename);
        }
        catch (FileNotFoundException e)
        {
            broadcast(BROADCAST_ACTION_FILE_NOT_FOUND, intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(BROADCAST_ACTION_ERROR, intent);
            return;
        }
        // Checked after the read, so a stopped service never registers the index it read.
        if (cancelled)
        {
            broadcast(BROADCAST_ACTION_CANCELLED, intent);
            return;
        }
        // Registered under its file name, the key that AudioCacheSaver and AudioCacheUpdater look
        // up.
        AudioCacheService.putCacheMap(filename, cacheMap);
        broadcast(BROADCAST_ACTION_LOADED, intent);
    }
}
