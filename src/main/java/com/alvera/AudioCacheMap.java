/*
 * Holds per-URI cache records in an access-ordered LinkedHashMap bounded by the capacity given at
 * construction. Setters create a record on first use through entry(). State changes go through
 * setProgressAndState, which updates under the lock and then notifies statusListener. write and
 * read turn the map into tab-separated lines and back for AudioCacheSaver and AudioCacheLoader.
 */
package com.alvera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by track URI. All access is synchronized, since the screens' sync tasks and
 * the loader, saver and updater services use a map from worker threads. Items leave the map only
 * as copies. Over capacity, the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        /**
         * deleted is the result of File.delete, so the listener also learns when a delete failed.
         */
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /** A sentinel, compared by reference; nothing is stored in it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where the cached files go; AudioCacheService sets it in onCreate. */
    static volatile String directory = "";

    /**
     * When null, state changes are not reported.
     */
    AudioCacheControl.StatusListener statusListener;
    /**
     * When null, evictions are not reported, but deleteFile still removes the file.
     */
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // With accessOrder true, get and put move an entry to the end, so the eldest entry is the
        // least recently used; containsKey and iteration do not change the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
                {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
                    {
                        // Called after each insertion. For example, with capacity 2, adding a
                        // third URI makes size 3, which is greater than 2, so the eldest entry is
                        // evicted.
                        if (size() <= capacity) return false;
                        // Runs while the caller holds this map's lock, because every put happens
                        // inside a synchronized method or block.
                        deleteFile(eldest.getKey(), eldest.getValue());
                        return true;
                    }
                };
    }

    private void deleteFile(String fromUri, CacheItem item)
    {
        // Only items marked cached, with a non-empty path to a file that still exists, have their
        // file deleted, and only those deletions are reported.
        if (item.cached && item.path.length() > 0 && new File(item.path).exists()) {
            boolean deleted = new File(item.path).delete();
            if (deleteListener != null) deleteListener.onDelete(fromUri, item.path, deleted);
        }
    }

    /**
     * Callers must hold the lock. A lookup that misses stores a blank CacheItem, so a setter on an
     * unknown URI adds it and may evict the least recently used item.
     */
    private CacheItem entry(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isSaved(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives false without adding an entry.
        return item != null && item.cached;
    }

    /**
     * The item's path for a URI key. Anything else is taken as a file name in the cache directory,
     * since the screens pass CacheItem.fileName here. Never null.
     */
    public synchronized String getPath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item != null) return item.path;
        if (fromUri == null || fromUri.length() == 0) return "";
        // For example, "song.mp3" with the cache directory as parent gives that directory's path
        // followed by "/song.mp3".
        return new File(getDirectory(), fromUri).getPath();
    }

    public synchronized String getFileName(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives "" instead of null.
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives CacheItem.empty(), and nothing is added to the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI reports NONE without adding an entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSaved(String fromUri, boolean saved)
    {
        // Creates the entry if it is missing, which counts as an access and can evict another
        // item.
        entry(fromUri).cached = saved;
    }

    /** Every call is reported to statusListener, outside the lock. */
    public void setState(String fromUri, CacheItem.CacheState state)
    {
        // Keeps the item's current progress, which is 0 for an unknown URI.
        setProgressAndState(fromUri, getProgress(fromUri), state);
    }

    private synchronized int getProgress(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : 0;
    }

    /**
     * Does not notify statusListener; only state changes do.
     */
    public synchronized void setProgress(String fromUri, int progress)
    {
        entry(fromUri).progress = progress;
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state)
    {
        // The lock covers only the record update; the listener is called after the lock is
        // released, so it can call back into the map.
        synchronized (this) {
            CacheItem item = entry(fromUri);
            item.progress = progress;
            item.state = state;
        }
        // Read into a local variable, so a change to the field between the null test and the call
        // cannot matter.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChange(fromUri, state);
    }

    public synchronized void setPath(String fromUri, String path)
    {
        CacheItem item = entry(fromUri);
        // A null path is stored as "". fileName is the last path element, for example "/a/b/x.mp3"
        // gives "x.mp3", and an empty path gives "".
        item.path = path != null ? path : "";
        item.fileName = new File(item.path).getName();
    }

    public String getDirectory()
    {
        // directory is static, so every map shares the same cache directory.
        return directory;
    }

    /**
     * A path in the cache directory named after the URI's last segment. The hash of the whole URI
     * goes in front, so two URIs with the same last segment get different files.
     */
    public String makePath(String fromUri)
    {
        String name = fromUri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) name = "audio";
        // %x prints a negative int as its unsigned 32-bit value, so together with the zero padding
        // the prefix is always exactly 8 hex digits.
        return new File(getDirectory(), String.format("%08x_%s", fromUri.hashCode(), name)).getPath();
    }

    /** Copies the other map's items in; they replace items under the same URI. */
    public void merge(AudioCacheMap other)
    {
        // Copies are taken under other's lock and inserted under this one; the two locks are never
        // held at once, so merging two maps into each other at the same time cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // Merged items become the most recently used, and older items beyond capacity are
            // evicted and their files deleted.
            items.putAll(copies);
        }
    }

    /*
     * The cache file: one line per item, the fields separated by tabs in the order
     * URI, state, cached flag, progress, path.
     */

    synchronized void write(Writer writer) throws IOException
    {
        // Iterating the entries does not change access order, so lines are written eldest first.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            writer.write(e.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.progress + "\t" + item.path + "\n");
        }
    }

    synchronized void read(BufferedReader reader) throws IOException
    {
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 5 keeps any tabs that fall after the fourth one inside the path field.
            String[] fields = line.split("\t", 5);
            // For example, a line with only a URI, state, flag and progress (4 fields) is
            // rejected, and the read stops there.
            if (fields.length < 5) throw new IOException("Bad cache line: " + line);
            // Reuses or adds a record, so reading into a map that already has entries overwrites
            // items with the same URI; lines are applied in file order, so the last ones end up
            // most recent.
            CacheItem item = entry(fields[0]);
            try {
                // valueOf throws IllegalArgumentException for an unknown name and parseInt throws
                // NumberFormatException, a subclass of it, so both become IOException. Lines read
                // before the bad one stay in the map.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[3]);
            }
            catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
            // parseBoolean never throws: anything other than "true", in any letter case, reads as
            // false.
            item.cached = Boolean.parseBoolean(fields[2]);
            // setPath also derives fileName; calling it takes this lock again, which Java allows
            // for the same thread.
            setPath(fields[0], fields[4]);
        }
    }
}
