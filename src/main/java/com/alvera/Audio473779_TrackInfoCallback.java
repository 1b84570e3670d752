/*
 * Handles the tag-read result for one Audio473779 item. Like Audio473779_ShowTrackInfoRunnable, it
 * first ends the pending request (dialog 3, trackInfoTask, trackInfoItem), then fills the shared
 * fields and opens dialog 2.
 */
package com.alvera;

/**
 * Fills the track info fields from the result and shows dialog 2. A null trackInfo gives empty
 * artist, album and year.
 */
final class Audio473779_TrackInfoCallback implements TrackInfoCallback {
    final Audio473779            audio;
    final AudioItem      		 item;

    Audio473779_TrackInfoCallback (Audio473779         audio, 
                    AudioItem           item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    //-------------------------------------------------------------------------
    // TrackInfoCallback methods

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        // Title and description always come from the item; only artist, album and year come from
        // the tags.
        audio.trackTitle = item.title;
        // When no tags were read (null), the three fields become empty strings rather than keeping
        // values from a previous track.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear= "";
        }
        // Always cleared on this path.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
    	audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
    	audio.showDialog(2);
    }

}
