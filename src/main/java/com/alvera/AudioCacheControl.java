/*
 * Lets clients look up cache items by source URI, change their state and progress, and start or
 * delete downloads. StatusListener receives an item's URI together with its new CacheState
 * whenever the state changes.
 */
package com.alvera;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to its clients besides its intents.
 */
public interface AudioCacheControl
{
    interface StatusListener
    {
        void onStatusChange(String fromUri, CacheItem.CacheState newState);
    }

    boolean hasItem(String fromUri);

    void setItemState(String fromUri, CacheItem.CacheState newState);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndState(String fromUri, int progress, CacheItem.CacheState newState);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);

    boolean download(String fromUri);
}
