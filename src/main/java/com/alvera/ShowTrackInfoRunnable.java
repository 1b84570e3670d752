package com.alvera;

/**
 * Fallback that shows only the item's display name and author; every other field is blanked.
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

		this.activity.prepareTrackDetails();
		this.activity.loadAudioPlayerLayout();
		
		this.activity.trackDisplayName = this.item.displayName;
		this.activity.trackAlbum = "";

		this.activity.trackArtist = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackAuthorName = this.item.authorName;
		this.activity.applyTrackDetails();

		// The ready flag is set only after the details have been applied.
		this.activity.trackDetailsReady = true;
		this.activity.showDialog(2);
	}
}
