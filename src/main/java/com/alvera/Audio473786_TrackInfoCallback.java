/*
 * Finishes a tag read for one Audio473786 item. It ends the pending request, copies artist, album
 * and year from the TrackInfo or empties them when it is null, and opens dialog 2 with the item's
 * title and description.
 */
package com.alvera;

final class Audio473786_TrackInfoCallback implements TrackInfoCallback {
    final Audio473786 owner;
    final AudioItem audioItem;

    Audio473786_TrackInfoCallback(Audio473786 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = this.audioItem.title;
        // Example: a track with no readable tags arrives as null, so all three fields become empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both branches, whether or not tags were found.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
