package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the IntentServices that read and write the app's audio cache index files for
 * AudioCacheService (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater): the index file, the
 * foreground notification, the stop flag and the local broadcast of the outcome.
 */
abstract class AudioCacheIndexService extends IntentService
{
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    // set when the service is stopped
    volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    AudioCacheIndexService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here, so broadcast() works only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Set before the superclass stops, so a request still running sees it and reports
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Shows the "updating the audio cache" notification, for a service started with
     * startForegroundService.
     */
    final void startForegroundNotification(int notificationId)
    {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_cache_updating))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops the app.
        startForeground(notificationId, notification);
    }

    /** Reads the index file of that name; FileNotFoundException when there is none. */
    final AudioCacheMap readCacheMap(String filename) throws IOException
    {
        FileInputStream in = openFileInput(filename);
        try
        {
            return AudioCacheMap.read(in);
        }
        finally
        {
            // Closed even when reading throws.
            in.close();
        }
    }

    final void writeCacheMap(String filename, AudioCacheMap cacheMap) throws IOException
    {
        FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            cacheMap.write(out);
        }
        finally
        {
            // Closed even when writing throws, so a failed write does not leave the file open.
            out.close();
        }
    }

    /** Sends the outcome with the extras of the request. */
    final void broadcast(String action, Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell requests apart by these extras, such as the file name.
        broadcastIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
