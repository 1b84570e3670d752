/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.alvera;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio473785 owner;

	UnableToGetInfoRunnable(Audio473785 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
