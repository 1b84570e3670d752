package com.alvera;

final class Audio473787$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio473787 activity;
    
    Audio473787$17(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio473787.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blanked so that no
        // values remain from an earlier track.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            final Audio473787 target = this.activity;
            target.trackGenre = "";
            target.trackAlbum = "";
            target.trackArtist = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audio473787.access$5100(this.activity);
        // The flag is set before showDialog(2) is called.
        this.activity.trackInfoDialogShown = true;
        Audio473787.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
