package com.alvera;

/**
 * Fallback that shows only the item's title and description; every other field is blanked.
 */
final class ShowTrackInfoRunnable implements Runnable { 
	final Audio473784 activity;
	final Audio473785 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio473784 activity, AudioItem item) {
		this.activity = activity;
		this.owner = null;
		this.item = item;
	}

	/** For Audio473785, whose showTrackInfo fills the same title-only dialog. */
	ShowTrackInfoRunnable(Audio473785 owner, AudioItem item) {
		this.activity = null;
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		if (this.owner != null) {
			this.owner.removeDialog(3);
			this.owner.showTrackInfo(this.item, ShoutcastInfo.empty());
			return;
		}
		this.activity.removeDialog(3);

		this.activity.showTrackInfo(this.item, ShoutcastInfo.empty());
	}
}
