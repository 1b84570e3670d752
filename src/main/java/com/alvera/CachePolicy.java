/*
 * Answers the cache's yes-or-no questions through static methods that all return true, and
 * resumeQueued follows canDownload.
 */
package com.alvera;

/**
 * When the audio cache may be used. The app has no caching settings and keeps the cache in its own
 * internal storage, which is always there, so every answer is yes.
 */
public class CachePolicy
{
    /** Whether a download (or a delete of a cached file) may start now. */
    public static boolean canDownload()
    {
        return true;
    }

    /** Whether cached files may be used and kept; when false the screens clear every cached flag. */
    public static boolean isCachingEnabled()
    {
        return true;
    }

    /** Whether items still QUEUED are handed to the downloader again. */
    public static boolean resumeQueued()
    {
        // Tied to canDownload, so a downloader that may not run gets nothing back from the queue.
        return canDownload();
    }
}
