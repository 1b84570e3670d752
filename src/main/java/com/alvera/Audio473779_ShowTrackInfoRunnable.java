/*
 * Fills Audio473779's shared track-info fields from the item alone and opens dialog 2. It takes
 * the same steps as Audio473779_TrackInfoCallback when that callback gets no tags.
 */
package com.alvera;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio473779_ShowTrackInfoRunnable implements Runnable {
    final Audio473779             audio;
    final AudioItem      		  item;

    Audio473779_ShowTrackInfoRunnable (Audio473779          	audio, 
                    AudioItem            	item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    //-------------------------------------------------------------------------
    // Runnable methods

    @Override
    public final void run() {
        // Dialog 3 is closed and trackInfoTask and trackInfoItem are cleared first, so the pending
        // request is over before dialog 2 reads the fields.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // Every field is overwritten, so no values from an earlier track reach dialog 2.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear= "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
    	audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
