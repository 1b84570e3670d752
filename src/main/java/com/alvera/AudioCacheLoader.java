/*
 * IntentService that reads a cache map file on its worker thread, registers the map through
 * AudioCacheService.registerCache, and reports the result as a local broadcast whose action is
 * "com.alvera.AudioCacheLoader.broadcast." plus the result word. The static load is also called
 * directly by AudioCacheUpdater when no map is registered.
 */
package com.alvera;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the cache map file FILENAME, registers the map with AudioCacheService under that name and
 * broadcasts LOADED; or FILE_NOT_FOUND or ERROR. The broadcasts carry the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // A null intent is dropped, and no broadcast is sent for it.
        if (request == null) return;
        String filename = request.getStringExtra("com.alvera.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCache runs only if load finished; after any IOException nothing is
            // registered.
            AudioCacheService.registerCache(filename, load(this, filename));
        }
        catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it; this
            // separates a missing file from a read or parse failure.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alvera.AudioCacheLoader.broadcast." + result).putExtras(request));
    }

    /**
     * Reads the file written by AudioCacheSaver.save from the app's files directory.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // A new map with the default capacity and no delete listener, which read then fills.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            // A bad line makes read throw IOException and the partly filled map is discarded;
            // try-with-resources closes the stream either way.
            cache.read(reader);
        }
        return cache;
    }
}
