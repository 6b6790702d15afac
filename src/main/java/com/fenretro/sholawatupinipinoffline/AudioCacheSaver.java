package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the audio cache index registered in AudioCacheService under the
 * given name to the app's file of that name. Reports SAVED, CANCELLED or ERROR by local broadcast,
 * with the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_ACTION_SAVED = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.FILENAME";
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    // set when the service is stopped
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_cache_saver_notification, notification);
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // registered by AudioCacheService before it starts the saver
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cancelled)
        {
            broadcast(BROADCAST_ACTION_CANCELLED, filename);
            return;
        }
        try
        {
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
            broadcast(BROADCAST_ACTION_ERROR, filename);
            return;
        }
        broadcast(BROADCAST_ACTION_SAVED, filename);
    }

    private void broadcast(String action, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
