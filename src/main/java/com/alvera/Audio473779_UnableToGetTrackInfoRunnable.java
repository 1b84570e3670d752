/*
 * Handles a failed track-info request on Audio473779. It leaves the track fields and trackInfoTask
 * as they are.
 */
package com.alvera;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast saying track info is unavailable.
 */
final class Audio473779_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio473779             audio;

    Audio473779_UnableToGetTrackInfoRunnable (Audio473779 audio) {
        super();
        this.audio = audio;
    }

    //-------------------------------------------------------------------------
    // Runnable methods

    @Override
    public final void run() {
        // removeDialog does nothing if dialog 3 was never created; the toast uses the activity as
        // its Context.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
    
}
