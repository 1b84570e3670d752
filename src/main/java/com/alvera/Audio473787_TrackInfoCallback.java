/*
 * Completion callback of a tag read for one Audio473787 item. It closes dialog 3, clears fetchTask
 * and pendingTrackItem, fills the track fields from the TrackInfo or with empty strings, and opens
 * dialog 2.
 */
package com.alvera;

final class Audio473787_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio473787 activity;
    
    Audio473787_TrackInfoCallback(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.fetchTask = null;
        this.activity.pendingTrackItem = null;
        // Title and description always come from the item; only artist, album and year come from
        // the tags.
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked so that no
        // values remain from an earlier track.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
        }
        // Emptied on both branches, so shoutcast text from an earlier track never shows here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
