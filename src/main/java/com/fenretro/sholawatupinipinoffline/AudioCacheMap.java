package com.fenretro.sholawatupinipinoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index in memory: one CacheItem per track url. The index is read and written by
 * background services, so every access is synchronized.
 */
public class AudioCacheMap
{
    public interface DeletionListener
    {
        void onDeleted(String url, String absolutePath, boolean deleted);
    }

    /**
     * One shared index with no deletion listener, so whatever is put into it is seen by every user
     * of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the cache folder, on external storage
    private static final String CACHE_DIRECTORY = "Android/data/com.fenretro.sholawatupinipinoffline/cache/audio";

    // set by the owning AudioCacheService, which deletes the files (the index deletes none itself)
    DeletionListener deletionListener;
    // told of every change of an entry
    StatusListener statusListener;
    /**
     * Insertion order is kept, so write() stores entries in the order they were added and read()
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(DeletionListener deletionListener)
    {
        this.deletionListener = deletionListener;
    }

    final synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    final synchronized boolean isCached(String url)
    {
        CacheItem item = items.get(url);
        return item != null && item.saved;
    }

    final synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // Never null; an unknown url gives CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    final synchronized CacheItem.CacheState getState(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    final String getDirectory()
    {
        // Reads no fields, so it needs no lock. The path follows the external storage root.
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getAbsolutePath();
    }

    final String createFilePath(String url)
    {
        // The same url always gets the same file, so an interrupted download of it is resumed; the
        // hash keeps apart tracks whose urls end in the same file name.
        String fileName = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * @param key the url of an entry, or the name of a file in the cache folder
     * @return the full path of the file, or "" when there is none
     */
    final synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // A key that is not in the index is taken as a file name itself.
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() <= 0)
            return "";
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    final synchronized void setFilePath(String url, String path)
    {
        CacheItem item = obtainItem(url);
        // Only the last path segment is kept; getFilePath rebuilds the path under getDirectory(),
        // whatever folder the given path named.
        String fileName = new File(path).getName();
        // The listener hears only real changes; setting the same value again is silent, as in the
        // setters below.
        if (!fileName.equals(item.fileName))
        {
            item.fileName = fileName;
            onItemChanged(url, item);
        }
    }

    final synchronized void setState(String url, CacheItem.CacheState state)
    {
        CacheItem item = obtainItem(url);
        if (item.state != state)
        {
            item.state = state;
            onItemChanged(url, item);
        }
    }

    final synchronized void setSaved(String url, boolean saved)
    {
        CacheItem item = obtainItem(url);
        if (item.saved != saved)
        {
            item.saved = saved;
            onItemChanged(url, item);
        }
    }

    final synchronized void setProgress(String url, int progress)
    {
        CacheItem item = obtainItem(url);
        if (item.progress != progress)
        {
            item.progress = progress;
            onItemChanged(url, item);
        }
    }

    /**
     * Takes the entries of another index into this one. An entry of the other index replaces this
     * one's, except that an entry with a downloaded file is not replaced by one without.
     */
    final void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        // The other index is copied under its own lock, then merged under this one. Both locks are
        // never held at once, so two indexes merging into each other cannot deadlock.
        synchronized (other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                CacheItem current = items.get(entry.getKey());
                // Example: a saved entry here meets an unsaved one from the other index, and the
                // saved entry is kept. A saved entry from the other index always wins.
                if (current == null || !current.saved || entry.getValue().saved)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the index. A download that has not finished is written as queued, so that it is
     * resumed when the index is loaded again.
     */
    final synchronized void write(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        // Layout: the count, then per entry the url, file name, saved flag, state name and
        // progress. read() must follow the same order.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            CacheItem.CacheState state = item.state == CacheItem.CacheState.DOWNLOADING ? CacheItem.CacheState.QUEUED : item.state;
            // writeUTF throws when a string encodes to more than 65535 bytes.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.saved);
            data.writeUTF(state.name());
            data.writeInt(item.progress);
        }
        // Flushed but not closed; the caller owns the stream.
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        // An index read from a file has no deletion or status listener until one is set.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        int count = data.readInt();
        for (int i = 0; i < count; i++)
        {
            String url = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.saved = data.readBoolean();
            // The state is stored by name, so renaming a CacheState makes valueOf throw on older
            // files.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            cacheMap.items.put(url, item);
        }
        return cacheMap;
    }

    /**
     * Adds an entry for an unknown url without telling the listener, so any setter adds its url to
     * the index.
     */
    private CacheItem obtainItem(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void onItemChanged(String url, CacheItem item)
    {
        // The listener gets only the url and the new state, even when another field changed.
        if (statusListener != null)
            statusListener.onStatusChanged(url, item.state);
    }
}
