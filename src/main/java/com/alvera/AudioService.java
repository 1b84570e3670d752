package com.alvera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service (being written: only its State and the managers' hooks are here so far). */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers on their worker thread with a freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers on their worker thread with the list that was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
