/*
 * Links one AudioItem to the outcome of a FetchDescriptionTask, so Audio473779 learns which track
 * the fetched info belongs to. It keeps no state beyond these two references.
 */
package com.alvera;

/**
 * Shows the info dialog on success. For errors -3 and -1 it keeps the stream URL on audio, so its
 * status page is not asked again; other errors are ignored.
 */
final class Audio473779_DescriptionListener implements FetchDescriptionTask.Listener {
    final Audio473779	     	 audio;
    final AudioItem      		 item;

    Audio473779_DescriptionListener (Audio473779 		audio, 
                    AudioItem  		item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    //-------------------------------------------------------------------------
    // Listener methods

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
    
    @Override
    public void onError(String url, int error) {
        if ((error == -3) || 
        		(error == -1)) {
        	// Only the most recent failing URL is kept; a later error with one of these codes
        	// overwrites it.
        	audio.lastBadHtml = url;
        }
    }

}
