package com.fenretro.sholawatupinipinoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader
{
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String AUDIO_CACHE_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String AUDIO_CACHE_IS_PENDING_PREFIX = "notfound_";
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
    // start service intent
    static final String START = "com.fenretro.sholawatupinipinoffline.AudioCache.action.START";
    static final String DOWNLOAD = "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD";
    static final String DELETE = "com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE";
    // broadcast intents
    public static final String BASE_ACTION = "com.fenretro.sholawatupinipinoffline.AudioCache.broadcast.";
    public static final String DOWNLOADING = BASE_ACTION + "DOWNLOADING";
    public static final String DOWNLOADED = BASE_ACTION + "DOWNLOADED";
    public static final String CANCELLED = BASE_ACTION + "CANCELLED";
    public static final String DELETED = BASE_ACTION + "DELETED";
    public static final String ALREADY_IN_CACHE = BASE_ACTION + "ALREADY_IN_CACHE";
    public static final String ERROR = BASE_ACTION + "ERROR";
    public static final String SAVED = BASE_ACTION + "SAVED";
    public static final String LOADED = BASE_ACTION + "LOADED";
    public static final String STATUS_CHANGE = BASE_ACTION + "STATUS_CHANGE";
    public static final String EXTRA_FROM_URI = "com.fenretro.sholawatupinipinoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fenretro.sholawatupinipinoffline.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.fenretro.sholawatupinipinoffline.extra.FILENAME";
    public static final String EXTRA_FILE = "com.fenretro.sholawatupinipinoffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.fenretro.sholawatupinipinoffline.extra.STATUS";
    private static final String BASE_INTENT = "com.fenretro.sholawatupinipinoffline.AudioCache.";
    private static final String SAVE_CACHE = BASE_INTENT + "action.SAVE_CACHE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.fenretro.sholawatupinipinoffline.extra.ONLY_IF_CHANGED";
    private static final String LOAD_CACHE = BASE_INTENT + "action.LOAD_CACHE";
    private static final String SET_ITEM = BASE_INTENT + "action.SET_ITEM";
    LocalBroadcastManager localBroadcastManager;
    // receivers
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // map in memory
    private static Map<String, AudioCacheMap> cacheMaps;
    // operations status
    private String currentFileName = "";
    private String savingFileName, loadingFileName;
    private String pendingFileName = "";
    private long lastChangeTime, lastSaveTime, savingChangeTime;
    private int activeDownloads;
    // pending downloads
    private Set<String> pendingDownloads;
    // notification stuff
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // optional external status listener
    private StatusListener externalListener;


    private static String fileNameOf(String path)
    {
        // Example: "/a/b/track.mp3" gives "track.mp3". A backslash is checked only when no '/' is
        // present, and a path with no separator is returned unchanged.
        if (path == null) return "";
        // find last file separator
        int fileSeparator = path.lastIndexOf('/');
        if (fileSeparator < 0)
            fileSeparator = path.lastIndexOf('\\');
        if (fileSeparator >= 0)
        {
            path = path.substring(fileSeparator + 1);
        }
        return path;
    }

    // deletion listener (used while deleting an item in the cache)
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener()
    {
        public final void onDeleted(String url, String absolutePath, boolean deleted)
        {
            // Reports the outcome of removing a cache entry's file as a DELETED or ERROR
            // broadcast.
            if(deleted)
                // delete completed successfully
                broadcastDeleted(url, absolutePath);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, absolutePath));
        }
    };
    // cache index
    AudioCacheMap cacheIndex = new AudioCacheMap(deletionListener);
    // status listener (used to update UI about individual items)
    private StatusListener statusListener = new StatusListener()
    {
        public final void onStatusChanged(String url, CacheItem.CacheState status)
        {
            // mark any change
            lastChangeTime = System.currentTimeMillis();
            // broadcast the status change
            Intent i = new Intent();
            i.setAction(STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum is sent by name, so receivers compare it against CacheState names.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILE, url);
            localBroadcastManager.sendBroadcast(i);
            // broadcast to external listener
            if(externalListener != null)
                externalListener.onStatusChanged(url, status);
        }
    };

    static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0)
            return;
        // The table is static, so maps outlive a single service instance within the process. A
        // ConcurrentHashMap is used so other components can read it while it is written.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if(cacheMaps != null)
        {
            // A null map removes the entry. An empty or null name is ignored entirely.
            if(cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    static AudioCacheMap getCacheMap(String filename)
    {
        if(filename == null || filename.length() <= 0)
            return null;
        if(cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    private void saveIfChanged()
    {
        // Starts a save only when a change is newer than the last confirmed save.
        if(hasUnsavedChanges())
        {
            long currentTime = System.currentTimeMillis();
            startSaving(currentFileName, cacheIndex);
        }
    }

    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null)
            {
                // The key is the prefix plus the cache name, for example "notfound_" followed by
                // that name. apply() writes to disk asynchronously.
                spe.putBoolean(AUDIO_CACHE_IS_PENDING_PREFIX + filename, true);
                spe.apply();
            }
        }
    }

    /**
     * Start the service for saving the in-memory cache to disk.
     * @param filename the cache name
     * @param cacheMap the cache map
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        // check if already saving the same cache
        if(filename.equals(savingFileName))
            return;
        // save the cache
        Intent in = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the cache name, so the map must be registered in the
        // static table under that name before the saver starts.
        putCacheMap(filename, cacheMap);
        in.putExtra(EXTRA_FILENAME, filename);
        // Set before starting, so a second request for the same name is dropped until SAVED,
        // CANCELLED or ERROR for that name clears it.
        savingFileName = filename;
        savingChangeTime = lastChangeTime;
        ContextCompat.startForegroundService(this, in);
    }

    /**
     * Change the cache in memory to the new one. While doing this, slide any download in progress
     * to the new cache.
     * @param filename the name of the cache (it's the file where it's stored)
     */
    private void switchCache(String filename, boolean migrateOldCache)
    {
        AudioCacheMap newCache = getCacheMap(filename);
        // A cache not yet in memory starts as an empty placeholder, which is registered under its
        // name, and fills in when the asynchronous load reports LOADED.
        if(newCache == null)
        {
            // create new and store it in the map
            cacheIndex = new AudioCacheMap(deletionListener);
            cacheIndex.statusListener = statusListener;
            putCacheMap(filename, cacheIndex);
            // start asynchronous load of contents
            loadCache(filename);
        }
        else
        {
            // point to existing cache object
            newCache.deletionListener = deletionListener;
            newCache.statusListener = statusListener;
            // migrate (download slide)
            if(migrateOldCache && cacheIndex != null && newCache != cacheIndex)
            {
                // migrate the value currently in downloading
                newCache.mergeFrom(cacheIndex);
            }
            // switch to the new(old) cache
            cacheIndex = newCache;
        }
        // mark the change
        currentFileName = filename;
    }

    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds. A change at 1000 followed by a completed save
        // at 1500 gives false, and a further change at 1600 gives true again. lastSaveTime moves
        // only when the saver confirms the save, to the last change before that save began, so a
        // change made while saving still counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * After an asynchronous load operation is completed, check merges and migration of the
     * cache in use with restored cache.
     * @param filename the file that was just restored.
     */
    private boolean mergeLoadedCache(String filename)
    {
        // run only if the filename is valid and not the actual one
        if(filename == null || filename.length() <= 0 || filename.equals(currentFileName))
            return false;
        // get the restored cache from map
        AudioCacheMap restoredCache = getCacheMap(filename);
        // nothing to merge when the cache is not in memory
        if(restoredCache == null)
            return false;
        // point to existing cache object
        restoredCache.deletionListener = deletionListener;
        restoredCache.statusListener = statusListener;
        // migrate (download slide)
        if(restoredCache != cacheIndex && cacheIndex != null)
        {
            // migrate the value currently in downloading
            restoredCache.mergeFrom(cacheIndex);
        }
        // switch to the new(old) cache
        cacheIndex = restoredCache;
        // store the merged cache under the current name
        putCacheMap(currentFileName, cacheIndex);
        // delete the cache from disk
        final File cacheFile = getFileStreamPath(filename);
        final String cacheFileName = cacheFile.getAbsolutePath();
        if (cacheFile.exists())
        {
            // delete file
            (new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
            {
                public final void onResult(boolean log)
                {
                    // result is ignored
                }
            })).execute(cacheFileName);
        }
        // mark the file as checked
        markNotFound(this, filename);
        // remove the cache from memory
        putCacheMap(filename, null);
        // done
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so foreground and progress notifications share the same channel
        // and settings.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename)
    {
        // save the current cache under the given name
        startSaving(filename, cacheIndex);
    }

    /**
     * The set is created on first use and reset to null by the receivers once emptied.
     */
    private void trackPending(String url)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(url);
    }

    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty EXTRA_FILE and no message text.
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void loadCache(String filename)
    {
        // check if already loading the same cache
        if(filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
            return;
        // load the cache
        Intent in = new Intent(this, AudioCacheLoader.class);
        in.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        startService(in);
        // A load started directly also satisfies a pending request for the same name, so it is not
        // loaded twice after a save.
        if(filename.equals(pendingFileName))
            pendingFileName = "";
    }

    public final void setItemProgress(final String url, final int progress)
    {
        if(cacheIndex != null)
            cacheIndex.setProgress(url, progress);
    }

    public final void setItemStatus(final String url, final CacheItem.CacheState status)
    {
        if(cacheIndex != null)
            cacheIndex.setState(url, status);
    }

    final void broadcastDownloaded(String url, String filePath)
    {
        Intent i = new Intent();
        i.setAction(DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(i);
    }

    public final void setItemSaved(final String url, final boolean saved)
    {
        if(cacheIndex != null)
            cacheIndex.setSaved(url, saved);
    }

    public final boolean download(String url, boolean overwrite, boolean starred, PendingIntent autoPlay)
    {
        // already pending
        if(isPending(url))
            return true;
        // run the download
        if(cacheIndex == null || url == null || url.length() <= 0)
            return false;
        // check if already downloaded (otherwise retry download)
        if(!overwrite && cacheIndex.isCached(url))
        {
            String toPath = cacheIndex.getFilePath(url);
            if(new File(toPath).exists())
            {
                cacheIndex.setState(url, CacheItem.CacheState.READY);
                Intent i = new Intent();
                i.setAction(ALREADY_IN_CACHE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, url);
                i.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(i);
                return true;
            }
        }
        // download if necessary
        if (NetworkState.isOnline())
        {
            // build a notification
            Notification notification = getNotificationBuilder().setContentText("").build();
            // show the notification
            activeDownloads++;
            // Only a download that starts is counted and shown: the receivers undo both when it
            // ends, and foreground mode stops when the count reaches zero. The same notification
            // id is reused for progress updates, so they replace this notification.
            startForeground(R.id.audio_download_notification, notification);
            // mark the status in progress
            cacheIndex.setState(url, CacheItem.CacheState.QUEUED);
            // create directory if not exists
            (new File(cacheIndex.getDirectory())).mkdirs();
            // get new file name
            String newFilePath = cacheIndex.createFilePath(url);
            cacheIndex.setFilePath(url, newFilePath);
            // execute the download asynchronously
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            // url
            downloadIntent.putExtra(EXTRA_FROM_URI, url);
            // local file
            downloadIntent.putExtra(EXTRA_TO_PATH, cacheIndex.getFilePath(url));
            // accepted mime type
            String mimeType = "audio/*";
            downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.ACCEPT_HEADER", mimeType);
            // autoplay
            downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", starred);
            // owning cache
            downloadIntent.putExtra(AUDIO_CACHE_FILENAME, currentFileName);
            // timestamp
            downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TIMESTAMP", System.currentTimeMillis());
            // autoplay intent
            if (autoPlay != null)
                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", autoPlay);
            // do not overwrite the local file
            downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.OVERWRITE", false);
            // mime types rejected for the download
            ArrayList<String> acceptableMimeTypes = new ArrayList<String>();
            acceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.fenretro.sholawatupinipinoffline.extra.UNACCEPTABLE_MIME_TYPES", acceptableMimeTypes);
            // start the download service
            startService(downloadIntent);
            // track the pending download
            trackPending(url);
            // success
            return true;
        }
        // not queued
        return false;
    }

    final void broadcastDeleted(String url, String filePath)
    {
        Intent i = new Intent();
        i.setAction(DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, url);
        i.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(i);
    }

    public final void mergeAndDeleteCache(String filename)
    {
        if(filename.length() > 0)
        {
            // check whether the cache was already marked as not found
            boolean alreadyChecked = false;
            if(filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if(sp != null)
                {
                    alreadyChecked = sp.getBoolean(AUDIO_CACHE_IS_PENDING_PREFIX + filename, false);
                }
            }
            // Skips files already merged or found missing (flag set by markNotFound), and never
            // targets the cache in use.
            if(!alreadyChecked && !filename.equals(currentFileName))
            {
                final Intent in = new Intent(this, AudioCacheLoader.class);
                in.putExtra(EXTRA_FILENAME, filename);
                in.putExtra("com.fenretro.sholawatupinipinoffline.extra.MERGE_AND_DELETE", true);
                startService(in);
            }
        }
    }

    final void broadcastErrorMessage(String url, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        i.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(i);
    }

    public final void changeCache(String filename)
    {
        // check filename
        if(filename.length() <= 0)
            return;
        // check a cache in memory
        if(cacheIndex != null)
        {
            // check if already on the same cache
            if(filename.equals(currentFileName))
                return;
            // check the actual cache filename
            if(currentFileName != null && currentFileName.length() > 0)
            {
                // save previously-in use cache in memory (asynchronous)
                putCacheMap(currentFileName, cacheIndex);
                // overwrite previous cache file
                saveCache(currentFileName);
            }
            else
            {
                // no named cache yet: migrate the current one
                switchCache(filename, true);
                return;
            }
        }
        switchCache(filename, false);
    }

    final boolean isPending(String url)
    {
        // Null-safe for both the set and the url. The set is null whenever no download is tracked.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public final boolean downloadItem(String url)
    {
        return download(url, false, false, null);
    }

    public final void cancelDownload(String url)
    {
        // check cache
        if(cacheIndex == null)
            return;
        // check url
        if(url == null || url.length() <= 0)
            return;
        // check status of the item, only allow if it's queued or in progress otherwise no other state is cancellable
        CacheItem.CacheState state = cacheIndex.getState(url);
        // Only queued or in-progress items can be cancelled. Any other state returns without
        // contacting the downloader.
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;
        // build intent
        Intent cancelIntent = new Intent("com.fenretro.sholawatupinipinoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, url);
        cancelIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TIMESTAMP", System.currentTimeMillis());
        // The downloader receives the owning cache name with the cancel request, in the same way
        // as with the download request.
        cancelIntent.putExtra(AUDIO_CACHE_FILENAME, currentFileName);
        // send by start because it's a background job (work in progress)
        startService(cancelIntent);
    }

    public final boolean deleteItem(String url)
    {
        // check cache
        if(cacheIndex == null)
            return false;
        // check url
        if(url == null || url.length() <= 0)
            return false;
        // check network
        if(!NetworkState.isOnline())
            return false;
        // check cached
        if(!cacheIndex.isCached(url))
            return false;
        // check filename
        String filePath = cacheIndex.getFilePath(url);
        // An entry without a path has nothing on disk to remove, so this counts as success.
        if(filePath == null || filePath.length() <= 0)
            return true;
        // check existence and then delete
        File file = new File(filePath);
        if (file.exists())
        {
            // delete file
            (new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
            {
                public final void onResult(boolean success)
                {
                    if(success)
                    {
                        // update status
                        cacheIndex.setSaved(url, false);
                        cacheIndex.setState(url, CacheItem.CacheState.READY);
                        // broadcast deleted
                        broadcastDeleted(url, filePath);
                    }
                    else
                    {
                        // broadcast error
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            })).execute(filePath);
            // true means the deletion was started. Its outcome arrives later as a DELETED or ERROR
            // broadcast.
            return true;
        }
        else
        {
            // update status
            cacheIndex.setSaved(url, false);
            cacheIndex.setState(url, CacheItem.CacheState.READY);
        }
        // done
        return true;
    }

    public final CacheItem getCacheItem(String url)
    {
        // Returns the empty item rather than null, so callers can query it without a null check.
        return cacheIndex != null ? cacheIndex.getItem(url) : CacheItem.empty();
    }

    public final boolean containsItem(String url)
    {
        return cacheIndex != null && cacheIndex.contains(url);
    }

    public final boolean isCached(String url)
    {
        return cacheIndex != null && cacheIndex.isCached(url);
    }

    public final String getFilePath(String url)
    {
        // An empty string, not null, is returned when no index exists.
        return cacheIndex != null ? cacheIndex.getFilePath(url) : "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction(LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction(CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast loader receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // cache loaded
            if ("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.length() > 0)
                {
                    // check mode
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        // merge with current in memory and delete its file
                        if (mergeLoadedCache(filename))
                        {
                            // mark the change
                            lastChangeTime = System.currentTimeMillis();
                            // notify to the UI
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFileName))
                    {
                        // switch to the loaded cache
                        switchCache(filename, true);
                        // reset the pending load
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";
                        // mark the change
                        lastChangeTime = System.currentTimeMillis();
                        // notify to the UI
                        broadcastLoaded(filename);
                        // done
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // merge from disk asynchronously
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is final, so it is flagged and never retried. A
                // normal load reports an error instead.
                if(mergeAndDelete)
                {
                    // mark as checked
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFileName))
                {
                    // broadcast error
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // merge from disk asynchronously
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are silent and leave the flag unset, so a later
                // mergeAndDeleteCache retries the file.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFileName))
                {
                    // broadcast error
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Broadcast saver receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // save completed
            if ("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName))
                {
                    // mark the save
                    lastSaveTime = savingChangeTime;
                    // notify to UI
                    Intent i = new Intent();
                    i.setAction(SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                    // completed, reset
                    savingFileName = "";
                    // prefetch the next
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start
                        loadCache(pendingFileName);
                        // done
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName))
                {
                    // broadcast cancelled
                    broadcastCancelled(filename);
                    // reset
                    savingFileName = "";
                    // prefetch the next
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start
                        loadCache(pendingFileName);
                        // done
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // save error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFileName))
                {
                    // notify to UI
                    broadcastError();
                    // reset
                    savingFileName = "";
                    // prefetch the next
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // start
                        loadCache(pendingFileName);
                        // done
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast cache updater completion
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // update saved
            if ("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.KEY");
                if(url != null && url.length() > 0)
                {
                    String filePath = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.PATH");
                    // autoplay intent
                    boolean autoPlay = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelEx)
                            {
                                // ignore error
                            }
                        }
                    }
                    // The pending set decides whether this completion belongs to a download
                    // counted in activeDownloads. Non-pending completions only notify the UI.
                    if(isPending(url))
                    {
                        // release the pending download
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // broadcast so the UI can react
                        broadcastDownloaded(url, filePath);
                        // update and check number of active downloads
                        activeDownloads--;
                        // The clamp keeps the counter from going negative when more completions
                        // arrive than counted starts. The save runs once, when the last download
                        // ends.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // save changes (disk)
                            saveIfChanged();
                            // cancel the foreground notification
                            stopForeground(true);
                        }
                        // Returning here keeps the DOWNLOADED broadcast from being sent twice for
                        // a pending url.
                        return;
                    }
                    // broadcast so the UI can react
                    broadcastDownloaded(url, filePath);
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.KEY");
                if(url != null && url.length() > 0 && isPending(url))
                {
                    // release the pending download
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(url);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // update and check number of active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        // save changes (disk)
                        saveIfChanged();
                        // cancel the foreground notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Download complete broadcast receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // check the file name matches with current
            boolean updatedCurrent = false;
            String cacheFileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // A download is tagged with the cache that was current when it was queued. If the user
            // has switched caches since then, updatedCurrent is false and the result is handed to
            // AudioCacheUpdater for the owning cache.
            if(cacheFileName != null && cacheFileName.equals(currentFileName))
                updatedCurrent = true;
            // download started
            if ("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // in case of start of download set the status to downloading
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // locate by url
                if(url != null && url.length() > 0)
                {
                    // if this receiver is used to update the current cache do it
                    // otherwise sync to the AudioCacheUpdater to do it asynchronously
                    if(updatedCurrent || cacheIndex.contains(url))
                    {
                        // notify to the UI
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // set the cache to downloading status
                        cacheIndex.setState(url, CacheItem.CacheState.DOWNLOADING);
                        // track the pending download
                        trackPending(url);
                        // broadcast so the UI can react
                        Intent i = new Intent();
                        i.setAction(DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, url);
                        i.putExtra(EXTRA_TO_PATH, filePath);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            // download completed
            if ("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // in case of complete download add the status to downloaded
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // locate by url
                if(url != null && url.length() > 0)
                {
                    // if this receiver is used to update the current cache do it
                    // otherwise sync to the AudioCacheUpdater to do it asynchronously
                    if(updatedCurrent || cacheIndex.contains(url))
                    {
                        // notify to the UI
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // set the cache to downloaded status
                        cacheIndex.setSaved(url, true);
                        // set as ready to play
                        cacheIndex.setState(url, CacheItem.CacheState.DOWNLOADED);
                        // autoplay intent
                        boolean autoPlay = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                        if(autoPlay)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT");
                            if(autoPlayIntent != null)
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelEx)
                                {
                                    // ignore error
                                }
                            }
                        }
                        // track notification if it corresponds to the one registered on tracks currently in pending release
                        boolean pending = updatedCurrent || isPending(url);
                        // release the pending download
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // broadcast so the UI can react
                        broadcastDownloaded(url, filePath);
                        // notifications
                        if(pending)
                        {
                            // update and check number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // save changes (disk)
                                saveIfChanged();
                                // cancel the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                    // update state on the owning cache
                    if(!updatedCurrent)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if(cacheFileName != null && cacheFileName.length() > 0 && url != null && url.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // propagate extras from original
                            if(intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // set the custom action payload
                            updateIntent.putExtra(AUDIO_CACHE_FILENAME, cacheFileName);
                            updateIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.KEY", url);
                            updateIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // in case of progress change the notification
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0)
                {
                    // if this receiver is used to update the current cache do it
                    // otherwise sync to the AudioCacheUpdater to do it asynchronously
                    if(updatedCurrent || cacheIndex.contains(url))
                    {
                        // download progress
                        long bytes = intent.getLongExtra("com.fenretro.sholawatupinipinoffline.extra.PROGRESS_BYTES", 0);
                        // total bytes
                        long totalBytes = intent.getLongExtra("com.fenretro.sholawatupinipinoffline.extra.TOTAL_BYTES", 0);
                        // show the notification
                        String title = intent.getStringExtra(EXTRA_TO_PATH);
                        // Progress shows the downloaded file name, taken from the target path.
                        // Missing byte extras default to 0.
                        if (title != null)
                            title = fileNameOf(title);
                        else
                            title = "";
                        // The shared builder is updated in place. With setOnlyAlertOnce, repeated
                        // progress updates do not alert again.
                        Notification downloadNotification = getNotificationBuilder().setContentText(title)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // in case of cancel, set the file as cancelled
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0)
                {
                    // if this receiver is used to update the current cache do it
                    // otherwise sync to the AudioCacheUpdater to do it asynchronously
                    if(updatedCurrent || cacheIndex.contains(url))
                    {
                        // set the cache to cancelled
                        cacheIndex.setState(url, CacheItem.CacheState.CANCELLED);
                        // track notification if it corresponds to the one registered on tracks currently in pending release
                        boolean pending = updatedCurrent || isPending(url);
                        // release the pending download
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // notifications
                        if(pending)
                        {
                            // update and check number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // save changes (disk)
                                saveIfChanged();
                                // cancel the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                // in case of error, set the file as in error
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if(url != null && url.length() > 0)
                {
                    // if this receiver is used to update the current cache do it
                    // otherwise sync to the AudioCacheUpdater to do it asynchronously
                    if(updatedCurrent || cacheIndex.contains(url))
                    {
                        // set the cache to error
                        cacheIndex.setState(url, CacheItem.CacheState.ERROR);
                        // error message
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            // broadcast so the UI can react
                            Intent i = new Intent();
                            i.setAction(ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        else
                        {
                            // broadcast error
                            broadcastError();
                        }
                        // track notification if it corresponds to the one registered on tracks currently in pending release
                        boolean pending = updatedCurrent || isPending(url);
                        // release the pending download
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // notifications
                        if(pending)
                        {
                            // update and check number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // save changes (disk)
                                saveIfChanged();
                                // cancel the foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // prepare notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // create the notification channel on Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with lights, vibration and badge disabled keeps download progress
            // silent. The notification is also hidden on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system; you can't change the importance or other notification behaviors after this.
            notificationManager.createNotificationChannel(mChannel);
        }

        // make sure a cache index exists
        if(cacheIndex == null || cacheIndex == AudioCacheMap.EMPTY)
            cacheIndex = new AudioCacheMap(deletionListener);
        cacheIndex.statusListener = statusListener;

        // add download completed broadcast filter and receiver
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // add cache saver completed broadcast filter and receiver
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale name so the first save request is not dropped as a duplicate.
                savingFileName = "";
            }
        }

        // add cache Loader completed broadcast filter and receiver
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale name so the first load request is not dropped as a duplicate.
                loadingFileName = "";
            }
        }

        // add cache updater completed broadcast filter and receiver
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    public void onDestroy()
    {
        // remove receivers
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save any pending changes
        saveIfChanged();
        // unset listeners
        if(cacheIndex != null)
        {
            cacheIndex.statusListener = null;
            cacheIndex.deletionListener = null;
        }
        // let the garbage collector clean resources
        cacheIndex = null;
        // super
        super.onDestroy();
    }

    public void onLowMemory()
    {
        // super
        super.onLowMemory();
    }

    public int onStartCommand(Intent intent, int flags, int id)
    {
        // All start requests are not sticky. After being killed, the service is not restarted to
        // redo them.
        String action = intent.getAction();
        // check action
        if (action.equals(START))
        {
            // do nothing, just start lazily
            return START_NOT_STICKY;
        }
        else if(action.equals(SAVE_CACHE))
        {
            // save the current cache asynchronously to file (previously-in use cache in memory)  (asynchronous)
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the cache in use.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Equivalent to saving unless onlyIfChanged is set and nothing changed since the last
            // confirmed save.
            if((onlyIfChanged && hasUnsavedChanges()) || !onlyIfChanged)
                saveCache(filename);
            return START_NOT_STICKY;
        }
        else if(action.equals(LOAD_CACHE))
        {
            // load a cache from file asynchronously
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
            return START_NOT_STICKY;
        }
        else if(action.equals(SET_ITEM))
        {
            // nothing to do
        }
        else if(action.equals(DOWNLOAD))
        {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.OVERWRITE", false);
            boolean starred = intent.getBooleanExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
            // The pending intent is optional and may be null. In that case no autoplay intent is
            // forwarded.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT");
            // download
            download(url, overwrite, starred, pendingIntent);
            return START_NOT_STICKY;
        }
        else if(action.equals(DELETE))
        {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(url);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
