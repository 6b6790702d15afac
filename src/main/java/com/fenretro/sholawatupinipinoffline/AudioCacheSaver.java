package com.fenretro.sholawatupinipinoffline;

import android.content.Intent;

import java.io.IOException;

/**
 * IntentService that writes the audio cache index registered in AudioCacheService under the
 * given name to the app's file of that name. Reports SAVED, CANCELLED or ERROR by local broadcast,
 * with the extras of the request (FILENAME).
 */
public class AudioCacheSaver extends AudioCacheIndexService
{
    public static final String BROADCAST_ACTION_SAVED = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The notification goes up as the service is created, before any request is handled.
        startForegroundNotification(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // registered by AudioCacheService before it starts the saver
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Checked before writing, so a stopped service leaves the file as it was.
        if (cancelled)
        {
            broadcast(BROADCAST_ACTION_CANCELLED, intent);
            return;
        }
        try
        {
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
