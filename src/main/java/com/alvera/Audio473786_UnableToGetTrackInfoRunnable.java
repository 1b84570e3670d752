/*
 * Handles a failed track-info request on Audio473786: it closes dialog 3 and shows a long toast,
 * leaving trackInfoTask and gettingTrackInfo as they are.
 */
package com.alvera;

import android.widget.Toast;

final class Audio473786_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio473786 owner;

    Audio473786_UnableToGetTrackInfoRunnable(Audio473786 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
