package com.alvera;

/**
 * Fallback that shows only the item's title and description; every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable { 
	final Audio473784 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio473784 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.showTrackInfo(this.item, ShoutcastInfo.empty());
	}
}
