/*
 * Listener bound to one Audio473786 item: a fetched ShoutcastInfo goes to owner.showTrackInfo
 * together with that item, and some error codes store the failing URL in owner.lastBad7Html.
 */
package com.alvera;

final class Audio473786_DescriptionListener implements FetchDescriptionTask.Listener {
    final Audio473786 owner;
    final AudioItem audioItem;

    Audio473786_DescriptionListener(Audio473786 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo result) {
        // Passes the result on together with the item this download was started for.
        owner.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onError(String url, int trackInfoError) {
        // The stream URL is kept only for error codes -3 and -1, so its status page is not asked
        // again; other codes are ignored.
        if (trackInfoError == -3 || trackInfoError == -1) {
            // Only one URL is kept; the next error with one of these codes replaces it.
            owner.lastBad7Html = url;
        }
    }
}
