package com.alvera;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It leaves the activity's track fields and
 * showingTrackInfo untouched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio473784 activity;
	
	UnableToGetTrackInfoRunnable(Audio473784 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
