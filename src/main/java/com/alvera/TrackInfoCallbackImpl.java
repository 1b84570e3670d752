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
		this.activity.trackInfoTask = null;
		this.activity.currentTrackItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result clears album, artist and year, so no values from an earlier track remain.
		if (trackInfo != null) {
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// The showing flag is set only after the details have been applied.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
