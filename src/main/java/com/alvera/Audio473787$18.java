package com.alvera;

final class Audio473787$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio473787 activity;
    
    Audio473787$18(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This runs the same steps as the TrackInfoCallback but has no info to fill in. Note that
        // access$5500 is called here before the fields are set.
        this.activity.removeDialog(3);
        Audio473787.access$5300(this.activity);
        Audio473787.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        final Audio473787 target = this.activity;
        // Without track info, artist, album and genre are all set to "" before dialog 2 is shown.
        target.trackArtist = (target.trackAlbum = (target.trackGenre = ""));
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        Audio473787.access$5100(this.activity);
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
