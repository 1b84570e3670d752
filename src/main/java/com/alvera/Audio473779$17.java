package com.alvera;

/**
 * Fills the track info fields from the result and shows dialog 2. A null trackInfo gives empty
 * artist, album and year.
 */
final class Audio473779$17 implements TrackInfoCallback {
    final Audio473779            audio;
    final AudioItem      		 item;

    Audio473779$17 (Audio473779         audio, 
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
        audio.hideTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear= "";
        }
        // Always cleared on this path. Fields are reset after prepareTrackInfoDialog here, unlike
        // in the Runnable variant.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
    	audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
    	audio.resetTrackInfoFields();
    	audio.showDialog(2);
    }

}
