package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that marks a downloaded file in an audio cache index other than the one in use
 * (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY = url, PATH = file) and writes that
 * index to its file. Reports SAVED, CANCELLED or ERROR by local broadcast, with the extras of the
 * request.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String BROADCAST_ACTION_SAVED = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.fenretro.sholawatupinipinoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.fenretro.sholawatupinipinoffline.extra.PATH";
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    // set when the service is stopped
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // started with startForegroundService
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_cache_updater_notification, notification);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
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
            if (cacheMap == null)
            {
                try
                {
                    FileInputStream in = openFileInput(filename);
                    try
                    {
                        cacheMap = AudioCacheMap.read(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (FileNotFoundException e)
                {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setFilePath(url, path);
            cacheMap.setSaved(url, true);
            cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
            if (cancelled)
            {
                broadcast(BROADCAST_ACTION_CANCELLED, intent);
                return;
            }
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                cacheMap.write(out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(BROADCAST_ACTION_ERROR, intent);
            return;
        }
        broadcast(BROADCAST_ACTION_SAVED, intent);
    }

    private void broadcast(String action, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
