package com.alvera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service (being written: only its State is here so far). */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
