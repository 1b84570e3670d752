package com.alvera;

/**
 * Fills the activity's track fields from the lookup result, then shows dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio473784 activity;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio473784 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.prepareTrackDetails();
		
		this.activity.trackDisplayName = this.item.displayName;
		
		// A null result clears album, artist and genre, so no values from an earlier track remain.
		if (trackInfo != null) {
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackGenre = trackInfo.genre;
		} else {
			this.activity.trackAlbum = "";
			this.activity.trackArtist = "";
			this.activity.trackGenre = "";
		}
		
		this.activity.trackComment = "";
		this.activity.trackAuthorName = this.item.authorName;
		this.activity.applyTrackDetails();
		// The ready flag is set only after the details have been applied.
		this.activity.trackDetailsReady = true;
		this.activity.loadAudioPlayerLayout();
		this.activity.showDialog(2);
	}
}
