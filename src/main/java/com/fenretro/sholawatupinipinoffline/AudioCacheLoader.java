package com.fenretro.sholawatupinipinoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's audio cache index file of the given name and registers the
 * index in AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * by local broadcast, with the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_ACTION_LOADED = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ACTION_CANCELLED = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.FILENAME";

    // set when the service is stopped
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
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
        AudioCacheMap cacheMap;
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
            broadcast(BROADCAST_ACTION_FILE_NOT_FOUND, intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(BROADCAST_ACTION_ERROR, intent);
            return;
        }
        if (cancelled)
        {
            broadcast(BROADCAST_ACTION_CANCELLED, intent);
            return;
        }
        AudioCacheService.putCacheMap(filename, cacheMap);
        broadcast(BROADCAST_ACTION_LOADED, intent);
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
