package com.alvera;

/**
 * Hands a finished description download to the activity for the given track.
 */
final class DescriptionDownloadCallback implements Downloader.DownloadCallback {
	final Audio473784 activity;
	final AudioItem item;
	
	DescriptionDownloadCallback(Audio473784 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String badHtml, int httpErrorResponseCode) {
		// Only these two codes keep the returned HTML; any other error is ignored.
		if ((httpErrorResponseCode == -1) || (httpErrorResponseCode == -3)) {
			this.activity.lastBadHtml = badHtml;
		}
	}
}
