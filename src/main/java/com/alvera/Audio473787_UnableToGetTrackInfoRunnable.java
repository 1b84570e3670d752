/*
 * Handles a failed track-info request on Audio473787: it closes dialog 3 and shows a long toast.
 * The track fields and fetchTask are left as they are.
 */
package com.alvera;

import android.widget.Toast;

final class Audio473787_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio473787 activity;
    
    Audio473787_UnableToGetTrackInfoRunnable(final Audio473787 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
