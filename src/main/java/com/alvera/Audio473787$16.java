package com.alvera;

final class Audio473787$16 implements FetchDescriptionTask.Listener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio473787 activity;
    
    Audio473787$16(final Audio473787 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Audio473787.access$3300(this.activity, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onStatus(String message, final int i) {
        // Only codes -3 and -1 update the activity's status message. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.statusMessage = message;
        }
    }
}
