/*
 * Listener given to a FetchDescriptionTask for one Audio473787 item. A successful fetch goes to
 * activity.showTrackInfo paired with that item, and an error may set activity.lastBadHtml.
 */
package com.alvera;

final class Audio473787_DescriptionListener implements FetchDescriptionTask.Listener {
    final AudioItem item;
    final Audio473787 activity;
    
    Audio473787_DescriptionListener(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        // Passes the item captured at construction, not whatever item the screen holds at the time
        // the fetch ends.
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String url, final int code) {
        // Only codes -3 and -1 record the stream URL as the last bad one, so its status page is not
        // asked again. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
