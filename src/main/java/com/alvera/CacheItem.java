/*
 * Holds one cache entry's state and file data as public mutable fields. copy makes a
 * field-by-field duplicate, so changing a copy leaves the stored entry as it was.
 */
package com.alvera;

/**
 * One entry of the audio cache, as AudioCacheMap keeps it under a track URI. The screens read the
 * public fields of the copy that AudioCacheService.getCacheItem returns.
 */
public class CacheItem
{
    /**
     * The constants go out by name in the STATUS_CHANGE broadcast, so their spelling is part of
     * the API.
     */
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Last segment of path; AudioCacheMap.getPath resolves it in the cache directory. */
    public String fileName = "";
    /** Set when the downloaded file is kept in the cache. */
    public boolean cached;
    public String path = "";
    /** The play position; download progress goes only to the notification. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Package-private, so only com.alvera code makes copies. Every field is a primitive, an enum
     * or a String, so a copy shares nothing that can change.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.cached = cached;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
