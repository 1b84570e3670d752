package com.alvera;

/**
 * Hands a stream's fetched status to the activity for the given track.
 */
final class DescriptionDownloadCallback implements FetchDescriptionTask.Listener {
	final Audio473784 activity;
	final AudioItem item;
	
	DescriptionDownloadCallback(Audio473784 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo result) {
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes keep the stream URL, so its status page is not asked again; any other error is ignored.
		if ((errorCode == -1) || (errorCode == -3)) {
			this.activity.lastBadHtml = url;
		}
	}
}
