package com.alvera;

final class Audio473786$17 implements TrackInfoCallback {
    final Audio473786 owner;
    final AudioItem audioItem;

    Audio473786$17(Audio473786 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissDismissableAudioDialog();
        owner.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        // The fields must be set before this call, and the view must be set up before dialog 2 is
        // shown.
        owner.configTrackInfoDialogView();
        owner.showingTrackInfo = true;
        owner.updateAudioTitle();
        owner.showDialog(2);
    }
}
