package com.alvera;

final class Audio473786$16 implements TrackInfoDownloader.DownloadCallback {
    final Audio473786 owner;
    final AudioItem audioItem;

    Audio473786$16(Audio473786 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Passes the result on together with the item this download was started for.
        owner.onDownloadTrackInfoDone(this.audioItem, result);
    }

    @Override
    public final void onStatus(String html, int trackInfoError) {
        // The HTML is kept only for error codes -3 and -1; other codes are ignored.
        if (trackInfoError == -3 || trackInfoError == -1) {
            owner.lastTrackInfoHtml = html;
        }
    }
}
