/*
 * Ends a pending track-info request on Audio473787 and opens dialog 2 using only the item's own
 * title and description.
 */
package com.alvera;

final class Audio473787_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio473787 activity;
    
    Audio473787_ShowTrackInfoRunnable(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This runs the same steps as the TrackInfoCallback but has no info to fill in.
        this.activity.removeDialog(3);
        // Clearing fetchTask and pendingTrackItem marks the request as finished before the dialog
        // opens.
        this.activity.fetchTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are all set to "" before dialog 2 is shown.
        this.activity.trackInfoYear = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        // The shoutcast text and the scroll position are reset just as on the callback path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
