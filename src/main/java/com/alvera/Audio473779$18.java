package com.alvera;

/**
 * Shows dialog 2 with only the item's title and description. Here resetTrackInfoFields runs before
 * the fields are filled, not after.
 */
final class Audio473779$18 implements Runnable {
    final Audio473779             audio;
    final AudioItem      		  item;

    Audio473779$18 (Audio473779          	audio, 
                    AudioItem            	item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    //-------------------------------------------------------------------------
    // Runnable methods

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfo();
		audio.resetTrackInfoFields();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear= "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
    	audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
}
