/*
 * Foreground IntentService that writes a registered AudioCacheMap to the app's private files and
 * reports by local broadcast. onStartCommand enters the foreground before IntentService queues the
 * intent. onHandleIntent, on the worker thread, then looks up the map, calls save, and broadcasts
 * "com.alvera.AudioCacheSaver.broadcast." plus the result word. enterForeground is also used by
 * AudioCacheUpdater.
 */
package com.alvera;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file, and always answers:
 * SAVED, CANCELLED (no map is registered under the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * One channel ID shared by both cache-writing services; creating the channel again with the
     * same ID does not make a second one.
     */
    private static final String CHANNEL_ID = "audio_cache_files";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Must come first: a service started with startForegroundService has to call
        // startForeground promptly, or the system stops it.
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // A null intent is dropped without a broadcast.
        if (request == null) return;
        String filename = request.getStringExtra("com.alvera.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // This is the result kept when findCache returns null, so a missing map is reported as
        // CANCELLED and not as ERROR.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alvera.AudioCacheSaver.broadcast." + result).putExtras(request));
    }

    /**
     * Writes the map to the file in the app's files directory that AudioCacheLoader.load reads.
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any existing file. try-with-resources flushes and closes the
        // writer, and a failure while closing also surfaces as IOException.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
            cache.write(writer);
        }
    }

    /**
     * The foreground notification of the services that write cache files, on their own channel.
     */
    static void enterForeground(Service service, int notificationId)
    {
        // Notification channels exist only from API 26 (O); older versions ignore the channel ID
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN gives the notification the lowest visibility the system allows.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, service.getString(R.string.audio_cache_files_channel), NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Each service passes its own notification ID, so the saver and the updater each post a
        // separate notification.
        service.startForeground(notificationId, notification);
    }
}
