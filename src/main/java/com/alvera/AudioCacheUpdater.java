/*
 * Foreground IntentService that marks one downloaded track in a named cache file. It uses the map
 * registered with AudioCacheService under that name if there is one, otherwise loads the file with
 * AudioCacheLoader.load, otherwise starts an empty map. It then updates the item, writes the file
 * with AudioCacheSaver.save, and broadcasts "com.alvera.AudioCacheUpdater.broadcast." plus the
 * result word.
 */
package com.alvera;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME when that file
 * is not the active one: the item is marked cached and DOWNLOADED, and the file is saved. Answers
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Enters the foreground on every start, before IntentService queues the intent, as
        // AudioCacheSaver does.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // A null intent or any other action is dropped with no broadcast.
        if (request == null || !"com.alvera.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) return;
        String filename = request.getStringExtra("com.alvera.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.alvera.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing file is not an error: a new map with the default capacity is used,
                    // and save then creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setState also notifies the map's statusListener, if the map in use has one.
            cache.setSaved(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.setPath(key, request.getStringExtra("com.alvera.extra.PATH"));
            AudioCacheSaver.save(this, filename, cache);
        }
        catch (IOException e) {
            // Any read, parse or write failure, including a bad line in an existing file, gives
            // ERROR.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alvera.AudioCacheUpdater.broadcast." + result).putExtras(request));
    }
}
