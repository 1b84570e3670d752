/*
 * Opens Audio473786's dialog 2 for an item that has no tag data. It closes dialog 3, clears the
 * pending task and item, takes the title and description from the item, and empties the other
 * fields.
 */
package com.alvera;

final class Audio473786_ShowTrackInfoRunnable implements Runnable {
    final Audio473786 owner;
    final AudioItem audioItem;

    Audio473786_ShowTrackInfoRunnable(Audio473786 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = this.audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), in the same order as Audio473786_TrackInfoCallback.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
